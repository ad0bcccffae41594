/*
 * Kinds of temporary object, coded 0 to 3 in declaration order and exposed through Lombok's
 * getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamTemporaryType implements HasCode {

    ZONE(0),
    DEV_SOURCE(1),
    DEV_SINK(2),
    DEV_SOURCE_REF(3);

    @Getter
    private final int code;

    NetspkEAamTemporaryType(int code) {
        this.code = code;
    }

}
