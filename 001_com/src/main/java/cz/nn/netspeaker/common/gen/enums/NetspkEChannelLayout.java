/*
 * Audio channel layouts: MONO is coded 0 and STEREO is coded 1, read through Lombok's getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEChannelLayout implements HasCode {

    MONO(0),
    STEREO(1);

    @Getter
    private final int code;

    NetspkEChannelLayout(int code) {
        this.code = code;
    }

}
