/*
 * Names the system events covering install, session, reboot, crash, diagnostics, device status and
 * SIP status.
 */
package com.dortedex.aam.admin.enums;

public enum SystemEventType {
    SYSTEM_INSTALL,
    SYSTEM_UPGRADE,
    SYSTEM_LOGIN,
    SYSTEM_LOGOUT,
    SYSTEM_START,
    SYSTEM_END,
    SYSTEM_REBOOT,
    SYSTEM_CRASH,
    SYSTEM_DIAGNOSTIC_START,
    SYSTEM_DIAGNOSTIC_END,
    SYSTEM_DEVICE_STATUS,
    SYSTEM_DEVICE_OFFLINE,
    SYSTEM_SIP_STATUS
}
