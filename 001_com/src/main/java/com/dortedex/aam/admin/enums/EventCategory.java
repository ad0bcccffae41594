/*
 * Sorts events into three categories: configuration, system or playback.
 */
package com.dortedex.aam.admin.enums;

public enum EventCategory {
    CONFIGURATION,
    SYSTEM,
    PLAYBACK
}
