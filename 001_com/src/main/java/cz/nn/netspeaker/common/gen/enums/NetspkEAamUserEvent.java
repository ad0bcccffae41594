/*
 * User session events: LOGIN is coded 0 and LOGOUT is coded 1, exposed through Lombok's getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamUserEvent implements HasCode {

    LOGIN(0),
    LOGOUT(1);

    @Getter
    private final int code;

    NetspkEAamUserEvent(int code) {
        this.code = code;
    }

}
