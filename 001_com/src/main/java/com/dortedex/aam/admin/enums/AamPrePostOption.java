/*
 * Holds no data; the two constants differ only by identity and declaration order.
 */
package com.dortedex.aam.admin.enums;

/**
 * Which pre and post announcement tones a VoIP source plays: the global ones or its own.
 */
public enum AamPrePostOption {
    SYSTEM_DEFAULT,
    CUSTOM
}
