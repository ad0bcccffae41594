/*
 * Template kinds: TARGETS is coded 0 and SCHED_CONTENT is coded 1, read through the Lombok
 * getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamTmplType implements HasCode {

    TARGETS(0),
    SCHED_CONTENT(1);

    @Getter
    private final int code;

    NetspkEAamTmplType(int code) {
        this.code = code;
    }

}
