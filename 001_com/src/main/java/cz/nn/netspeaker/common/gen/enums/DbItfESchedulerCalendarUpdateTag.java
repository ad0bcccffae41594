/*
 * Scheduler calendar update tags with explicit codes 0 to 5, from NAME to EXCEPTION, exposed
 * through HasCode's getCode.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum DbItfESchedulerCalendarUpdateTag implements HasCode {
    NAME(0),
    FROM(1),
    TO(2),
    COLOR_ID(3),
    COLOR_HEX(4),
    EXCEPTION(5);

    private final int code;

    DbItfESchedulerCalendarUpdateTag(final int code) {
        this.code = code;
    }
}
