/*
 * Template binding targets: ZONE is coded 0 and SCHED is coded 1, each read through getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamTmplBindType implements HasCode {

    ZONE(0),
    SCHED(1);

    @Getter
    private final int code;

    NetspkEAamTmplBindType(int code) {
        this.code = code;
    }

}
