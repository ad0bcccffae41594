/*
 * Auto-update states with explicit codes 0 to 4, from NOT_CHECKED_YET through ERROR, exposed via
 * HasCode.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum AutoUpdateEStatus implements HasCode {
    NOT_CHECKED_YET(0),
    ACTUAL(1),
    DOWNLOADING(2),
    UPDATE_READY(3),
    ERROR(4);

    private final int code;

    AutoUpdateEStatus(final int code) {
        this.code = code;
    }
}
