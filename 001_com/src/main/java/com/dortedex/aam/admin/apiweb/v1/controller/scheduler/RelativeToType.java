/*
 * Data-less constants used by RelativeOpenTimeJson and matched by name.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * What a relative time is counted from: the opening or the closing time of the opening hours.
 */
public enum RelativeToType {
    OPENING, CLOSING
}
