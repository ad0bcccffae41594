/*
 * Scheduler repeat types with codes 0 to 7 in declaration order, running from NONE through the
 * daily, weekly, monthly and yearly variants.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum DbitfESchedulerRepeatType implements HasCode {
    NONE(0),
    DAILY_WORKING_DAYS(1),
    DAILY_EVERY_X_DAY(2),
    WEEKLY(3),
    MONTHLY_SPECIFIC(4),
    MONTHLY_WEEKDAY(5),
    YEARLY_SPECIFIC(6),
    YEARLY_WEEKDAY(7);

    private final int code;

    DbitfESchedulerRepeatType(final int code) {
        this.code = code;
    }
}
