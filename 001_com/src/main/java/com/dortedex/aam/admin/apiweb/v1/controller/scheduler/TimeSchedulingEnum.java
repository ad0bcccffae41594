/*
 * Lists the three ways a scheduler's play times can be specified.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

public enum TimeSchedulingEnum {
  RELATIVE_TO_OPENING_HOUR, SPECIFIC_TIME, ALL_DAY;
}
