/*
 * Names the playback events that mark session, paging and stream milestones.
 */
package com.dortedex.aam.admin.enums;

public enum PlaybackEventType {
    SESSION_START,
    SESSION_END,
    PAGING_START,
    PAGING_END,
    STREAM_READY
}
