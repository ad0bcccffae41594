/*
 * User binding targets. ZONE, with code 0, is the only constant and is read through getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamUserBindType implements HasCode {

    ZONE(0);

    @Getter
    private final int code;

    NetspkEAamUserBindType(int code) {
        this.code = code;
    }

}
