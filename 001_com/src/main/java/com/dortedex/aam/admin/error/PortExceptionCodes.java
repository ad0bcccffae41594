/*
 * AXIS_AAM_UNSUPPORTED_PROTOCOL takes two arguments, the rejected protocol and then the supported
 * ones; the other two constants take none. Lombok generates the constructor and the getter.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of port suggestions and checks. Each "{}" of a message takes the next argument given
 * with the code.
 */
@Getter
@RequiredArgsConstructor
public enum PortExceptionCodes implements ExceptionCodes {
    AXIS_AAM_PORT_CLASH("The port is already used"),
    AXIS_AAM_SIP_SERVER_SUGGESTION_FAILED("No free SIP server ports found"),
    AXIS_AAM_UNSUPPORTED_PROTOCOL("Unsupported protocol {}, supported: {}");

    private final String message;
}
