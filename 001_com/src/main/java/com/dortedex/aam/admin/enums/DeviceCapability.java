/*
 * Lists the output capabilities a device can have: audio, display and strobe.
 */
package com.dortedex.aam.admin.enums;

public enum DeviceCapability {
    AUDIO,
    DISPLAY,
    STROBE
}
