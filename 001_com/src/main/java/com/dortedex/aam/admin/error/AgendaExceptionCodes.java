/*
 * The only message has no placeholder, so the code needs no arguments. Lombok builds the
 * constructor for the final message field and its getter.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of the agenda. Each "{}" of a message takes the next argument given with the code.
 */
@Getter
@RequiredArgsConstructor
public enum AgendaExceptionCodes implements ExceptionCodes {
    AXIS_AAM_NOT_MULTISOURCE_EVENT("The event is not a multi-source event");

    private final String message;
}
