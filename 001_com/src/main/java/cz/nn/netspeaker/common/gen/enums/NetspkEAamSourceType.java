/*
 * Source kinds with explicit codes: UNKNOWN and INPUT take 0 and 1, and the rest run from 0x20 to
 * 0x29 (32 to 41).
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamSourceType implements HasCode {

    UNKNOWN(0),
    INPUT(1),

    RTP(0x20),
    NET_SOURCE(0x21),
    PLAYLIST(0x22),
    PAGING(0x23),
    HW_ENDPOINT(0x24),
    /**
     * The UNUSED constants still hold codes in that run.
     */
    UNUSED1(0x25),
    PAGING_2WAY(0x26),
    UNUSED2(0x27),
    UNUSED3(0x28),
    WEB(0x29),
    ;

    @Getter
    private final int code;

    NetspkEAamSourceType(int code) {
        this.code = code;
    }

}
