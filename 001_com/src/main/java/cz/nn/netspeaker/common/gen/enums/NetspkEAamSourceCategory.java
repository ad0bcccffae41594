/*
 * Source content categories coded 0 to 4, with ANY at 0 ahead of the specific categories MUSIC to
 * PAGING.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamSourceCategory implements HasCode {

    ANY(0),
    MUSIC(1),
    ADVERTISEMENT(2),
    ANNOUNCEMENT(3),
    PAGING(4);

    @Getter
    private final int code;

    NetspkEAamSourceCategory(int code) {
        this.code = code;
    }

}
