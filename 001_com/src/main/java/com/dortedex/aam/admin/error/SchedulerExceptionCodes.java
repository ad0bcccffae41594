/*
 * Lombok generates the constructor and the getter for the final message field. The last four
 * constants take three or four arguments each, so the argument order matters most there.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of schedulers, templates and the calendar. Each "{}" of a message takes the next
 * argument given with the code.
 */
@Getter
@RequiredArgsConstructor
public enum SchedulerExceptionCodes implements ExceptionCodes {
    AXIS_AAM_CALENDAR_NO_COLOUR("Calendar event {} has no colour"),
    AXIS_AAM_CALENDAR_SCHED_NO_COLOUR("Calendar event {} of scheduler {} has no colour"),
    AXIS_AAM_CALENDAR_TIMES_OVERLAPPED("The times overlap"),
    AXIS_AAM_INVALID_RELATIVE_TIMES("Invalid relative times"),
    AXIS_AAM_INVALID_START_DATE("Invalid start date"),
    AXIS_AAM_LIBRARY_ITEM_MISSING("Library item {} is missing: {}"),
    AXIS_AAM_MORE_THAN_ONE_ITEM("Source {} holds more than one item"),
    AXIS_AAM_MUST_BE_CONTENT("The zone must be a content zone"),
    /**
     * Four arguments: the template, the zone, the play dates, then the exception dates.
     */
    CANT_MERGE_TEMPLATE_APPLICATIONS("Template {} in zone {} cannot be merged: play dates {}, exception dates {}"),
    /**
     * Three arguments: the date, the template, then the zone.
     */
    EXCEPTION_ALREADY_EXISTS("An exception on {} already exists for template {} in zone {}"),
    /**
     * Four arguments: the template, the date, the scheduler, then the category;
     * TEMPLATE_REPEAT_OVERLAP uses the same order.
     */
    TEMPLATE_OVERLAP("Template {} on {} overlaps scheduler {} of category {}"),
    TEMPLATE_REPEAT_OVERLAP("A repetition of template {} on {} overlaps scheduler {} of category {}");

    private final String message;
}
