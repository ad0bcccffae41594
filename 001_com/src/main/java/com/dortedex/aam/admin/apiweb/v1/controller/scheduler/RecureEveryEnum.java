/*
 * Data-less constants matched by name, ordered from a single play to yearly.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * Unit of repetition of a scheduler; NONE plays once.
 */
public enum RecureEveryEnum {
    NONE, DAY, WEEK, MONTH, YEAR
}
