/*
 * Lists the states an asynchronous job moves through, active and ended.
 */
package com.dortedex.aam.admin.util;

/**
 * Life cycle of an asynchronous job; CREATED and RUNNING count as active.
 */
public enum AsyncJobStatus {
    CREATED,
    RUNNING,
    CANCELED,
    FINISHED,
    EXPIRED
}
