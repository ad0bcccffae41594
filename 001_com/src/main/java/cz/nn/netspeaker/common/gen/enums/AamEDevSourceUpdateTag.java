/*
 * Device-source update tags, each with a fixed integer code from 0 to 3, exposed through Lombok's
 * getCode for HasCode.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum AamEDevSourceUpdateTag implements HasCode {
    NAME(0),
    ENABLE(1),
    CONTENT_ZONES(2),

    GAIN_OFFSET(3);

    private final int code;

    AamEDevSourceUpdateTag(final int code) {
        this.code = code;
    }
}
