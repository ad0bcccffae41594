/*
 * LAST must keep the code -1, which dayOfWeekInMonth treats as the last such weekday. For example,
 * LAST with FRIDAY gives the month's final Friday, and WEEK_2 with MONDAY gives its second Monday.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import cz.nn.common.persistence.enums.HasCode;

/**
 * Week of a month in which a weekday falls. The code is the ordinal that the scheduler stores and
 * that TemporalAdjusters.dayOfWeekInMonth takes: 1 to 4 for WEEK_1 to WEEK_4, -1 for LAST. Stored
 * codes 1 to 4 are read back as "WEEK_" + code.
 */
public enum WeekInMonthEnum implements HasCode {
    WEEK_1(1), WEEK_2(2), WEEK_3(3), WEEK_4(4), LAST(-1);

    private final int code;

    WeekInMonthEnum(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
