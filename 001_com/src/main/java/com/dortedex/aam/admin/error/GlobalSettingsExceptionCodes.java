/*
 * Only AXIS_AAM_LICENSE_STATUS has a placeholder; every other message is fixed text. Lombok
 * generates the constructor and the getter for the final message field.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of the global settings. Each "{}" of a message takes the next argument given with
 * the code.
 */
@Getter
@RequiredArgsConstructor
public enum GlobalSettingsExceptionCodes implements ExceptionCodes {
    AXIS_AAM_COMPUTER_ID_NOT_FOUND("Computer ID not found"),
    AXIS_AAM_LICENSE_NOT_FOUND("License not found"),
    AXIS_AAM_LICENSE_NOT_PROCESSED("The license was not processed"),
    /**
     * Takes one argument, the license state: an argument printed as S gives "The license is in
     * state S".
     */
    AXIS_AAM_LICENSE_STATUS("The license is in state {}"),
    AXIS_AAM_NETWORK_REPORT_ERROR("The network report could not be made"),
    AXIS_AAM_NETWORK_REPORT_PROCESSING("The network report is being made already"),
    AXIS_AAM_PASSWORD_MUST_BE_SET("A password must be set"),
    AXIS_AAM_PORTS_OCCUPIED("The ports are occupied"),
    AXIS_AAM_USERNAME_TAKEN("The username is already taken");

    private final String message;
}
