/*
 * The declaration order must stay January to December, because each code equals the ordinal plus
 * one and index lookups rely on that. For example, code 3 gives values()[2], which is MARCH.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import cz.nn.common.persistence.enums.HasCode;

/**
 * Months in calendar order. The code is the month number, 1 for JANUARY to 12 for DECEMBER, as the
 * scheduler stores it; callers also index values() with the number minus one.
 */
public enum MonthsEnum implements HasCode {
    JANUARY(1), FEBRUARY(2), MARCH(3), APRIL(4), MAY(5), JUNE(6),
    JULY(7), AUGUST(8), SEPTEMBER(9), OCTOBER(10), NOVEMBER(11), DECEMBER(12);

    private final int code;

    MonthsEnum(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
