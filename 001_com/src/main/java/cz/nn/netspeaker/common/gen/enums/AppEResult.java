/*
 * Result values with explicit codes. UNKNOWN has code -1 but ordinal 0, so each constant's code is
 * one less than its ordinal.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum AppEResult implements HasCode {
    UNKNOWN(-1),
    OK(0),
    NOT_FOUND(1),
    DISABLE(2),
    UPDATE(3),
    REBOOT(4),
    CRASH(5),
    NOT_SUPPORTED(6);

    private final int code;

    AppEResult(final int code) {
        this.code = code;
    }
}
