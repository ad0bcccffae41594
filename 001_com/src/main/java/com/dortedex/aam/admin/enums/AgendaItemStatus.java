/*
 * The constants carry no codes; a constant's name and declaration order are all it exposes.
 */
package com.dortedex.aam.admin.enums;

/**
 * State of one agenda event as shown to the user.
 */
public enum AgendaItemStatus {
    PLANNED,
    READY,
    PROCESSING,
    PLAYING,
    STOPPED,
    DONE,
    ERROR,
    INACTIVE_NO_DATA,
    INACTIVE_SOURCE,
    INACTIVE_DESTINATION
}
