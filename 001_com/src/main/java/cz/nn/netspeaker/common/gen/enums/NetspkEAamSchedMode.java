/*
 * Four scheduling modes with codes 0 to 3: a manual mode and an auto mode, each with a reset
 * variant.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamSchedMode implements HasCode {

    MANUAL(0),
    MANUAL_RESET(1),
    AUTO(2),
    AUTO_RESET(3);

    @Getter
    private final int code;

    NetspkEAamSchedMode(int code) {
        this.code = code;
    }

}
