/*
 * Source states coded 0 to 5 in order, then STREAMING at 0x10 (16). STREAMING's ordinal() is 6, so
 * code and ordinal are not interchangeable.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamSourceStatus implements HasCode {

    FREE(0),
    DISABLED(1),
    INACTIVE(2),
    DETECT(3),
    READY(4),
    OPEN(5),
    STREAMING(0x10),
    ;

    @Getter
    private final int code;

    NetspkEAamSourceStatus(int code) {
        this.code = code;
    }

}
