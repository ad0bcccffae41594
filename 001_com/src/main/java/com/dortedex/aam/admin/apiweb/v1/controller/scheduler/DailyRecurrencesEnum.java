/*
 * Constants carry no data and are matched by name.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * Kind of daily repetition: every dayEvery days, or on working days.
 */
public enum DailyRecurrencesEnum {
    DAYS, WORKING_DAYS
}
