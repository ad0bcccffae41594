/*
 * Lists the kinds of audio setting a device can support.
 */
package com.dortedex.aam.admin.enums;

public enum AudioSettingCapability {
    DEVICE_SOURCE,
    ECHO_CANCELLATION,
    AUTOMATIC_GAIN_CONTROL
}
