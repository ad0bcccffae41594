/*
 * Gives three event severity levels, ordered from INFO to ERROR.
 */
package com.dortedex.aam.admin.enums;

public enum EventSeverity {
    INFO,
    WARNING,
    ERROR
}
