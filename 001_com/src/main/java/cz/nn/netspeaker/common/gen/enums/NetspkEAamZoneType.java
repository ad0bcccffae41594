/*
 * Zone kinds coded 0 to 5 in declaration order, from PHYSICAL through the web session kinds to
 * PAGING.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamZoneType implements HasCode {

    PHYSICAL(0),
    CONTENT(1),
    VOLUME(2),
    WEB_AUDIO_SESSION(3),
    WEB_LISTEN_SESSION(4),
    PAGING(5);

    @Getter
    private final int code;

    NetspkEAamZoneType(int code) {
        this.code = code;
    }

}
