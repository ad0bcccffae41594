/*
 * Kinds of session owner, coded 0 to 6 in declaration order with UNKNOWN at 0. The constructor
 * fixes each code.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamSessionOwnerType implements HasCode {

    UNKNOWN(0),
    SCHEDULER(1),
    SIP_ACCOUNT(2),
    SIP_USER(3),
    CONTROL(4),
    QUEUE(5),
    WEB(6);

    @Getter
    private final int code;

    NetspkEAamSessionOwnerType(int code) {
        this.code = code;
    }

}
