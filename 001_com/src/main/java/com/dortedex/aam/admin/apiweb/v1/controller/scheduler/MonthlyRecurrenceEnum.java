/*
 * Data-less constants read and written by name, with no stored code, unlike MonthsEnum.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * Kind of monthly repetition: on a day of the month (dayInMonth), or on a weekday of a week of the
 * month (dayInWeek in monthlyWeekInMonth).
 */
public enum MonthlyRecurrenceEnum {
    SPECIFIC_DAY_IN_MONTH, WEEKDAY_IN_MONTH
}
