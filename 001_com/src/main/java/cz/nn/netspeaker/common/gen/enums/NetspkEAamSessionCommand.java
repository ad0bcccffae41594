/*
 * Session playback commands coded 0 to 5, with STOP first at 0. Lombok's @Getter supplies
 * getCode() for each constant.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamSessionCommand implements HasCode {

    STOP(0),
    PLAY(1),
    PAUSE(2),
    PLAY_AGAIN(3),
    PLAY_NEXT(4),
    PLAY_PREV(5);

    @Getter
    private final int code;

    NetspkEAamSessionCommand(int code) {
        this.code = code;
    }

}
