/*
 * Scheduler time modes: a specific time (0), or a time relative to the start (1) or to the end
 * (2).
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum DbitfESchedulerTimeSched implements HasCode {
    SPECIFIC_TIME(0),
    RELATIVE_FROM_START(1),
    RELATIVE_FROM_END(2);

    private final int code;

    DbitfESchedulerTimeSched(final int code) {
        this.code = code;
    }
}
