/*
 * Scheduler end types: NO_END is 0, END_BY_OCCURENCIES is 1 and END_BY_DATE is 2, each returned by
 * getCode.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum DbitfESchedulerEndType implements HasCode {
    NO_END(0),
    END_BY_OCCURENCIES(1),
    END_BY_DATE(2);

    private final int code;

    DbitfESchedulerEndType(final int code) {
        this.code = code;
    }
}
