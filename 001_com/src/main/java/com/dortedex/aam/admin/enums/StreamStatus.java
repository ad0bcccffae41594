/*
 * Lists the states a stream can be in, from playing through to error or finished.
 */
package com.dortedex.aam.admin.enums;

public enum StreamStatus {
    PLAYING,
    INACTIVE_NO_DATA,
    ERROR,
    PLAYED_OK
}
