/*
 * Sink kinds keyed by explicit int codes.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamSinkType implements HasCode {

    UNKNOWN(0),
    OUTPUT(1),

    /**
     * The codes jump here, so ordinal() no longer matches the code: RTP has ordinal 2 but code 32.
     */
    RTP(0x20),
    HW_ENDPOINT(0x21),
    WEB(0x22),
    ;

    @Getter
    private final int code;

    NetspkEAamSinkType(int code) {
        this.code = code;
    }

}
