/*
 * Property target kinds with codes 0 to 3, where UNKNOWN holds 0. Lombok generates getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamPropType implements HasCode {

    UNKNOWN(0),
    SITE(1),
    ZONE(2),
    DEV_SINK(3);

    @Getter
    private final int code;

    NetspkEAamPropType(int code) {
        this.code = code;
    }

}
