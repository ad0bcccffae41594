/*
 * Maps each port owner to a fixed int code, 0 through 12 in declaration order. Lombok's @Getter
 * generates getCode(), which returns that code.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamPortOwner implements HasCode {

    EXTERNAL(0),
    INTERNAL(1),
    SIP(2),
    SIP_TLS(3),
    SIP_MEDIA(4),
    WEB(5),
    WEB_TLS(6),
    WEB_CLIENT(7),
    WEB_MEDIA(8),
    MSGB(9),
    MSGB_TLS(10),
    RTP_ENDPOINT(11),
    PTP(12);

    @Getter
    private final int code;

    NetspkEAamPortOwner(int code) {
        this.code = code;
    }

}
