/*
 * Has the same two constants as MonthlyRecurrenceEnum but is a separate type, so each is matched
 * by its own name.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * Kind of yearly repetition: on a day of a month (dayInMonth of month), or on a weekday of a week
 * of a month (dayInWeek in yearlyWeekInMonth of month).
 */
public enum YearlyRecurrenceEnum {
    SPECIFIC_DAY_IN_MONTH, WEEKDAY_IN_MONTH
}
