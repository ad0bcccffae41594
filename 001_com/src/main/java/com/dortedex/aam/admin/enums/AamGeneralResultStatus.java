/*
 * Gives each general result status a fixed integer code: UNKNOWN is -1, and the rest count up from
 * OK at 0.
 */
package com.dortedex.aam.admin.enums;

public enum AamGeneralResultStatus implements AamResultStatus {
    UNKNOWN(-1),
    OK(0),
    ERROR(1),
    DISABLED(2),
    UPDATE(3),
    REBOOT(4),
    CRASH(5),
    NOT_SUPPORTED(6)
    ;

    private final int code;

    AamGeneralResultStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
