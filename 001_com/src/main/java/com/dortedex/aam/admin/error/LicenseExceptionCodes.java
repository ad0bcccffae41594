/*
 * Most messages take one argument. AXIS_AAM_LICENSE_INVALID, AXIS_AAM_LICENSE_UNITS_MISMATCH,
 * AXIS_AAM_NO_LICENSE and AXIS_AAM_NO_SERIAL take none. Lombok generates the constructor and the
 * getter for the final message field.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of licenses. Each "{}" of a message takes the next argument given with the code.
 */
@Getter
@RequiredArgsConstructor
public enum LicenseExceptionCodes implements ExceptionCodes {
    AXIS_AAM_ADF_GENERATION("The system description could not be generated: {}"),
    AXIS_AAM_LICENSE_DESCRIPTION_NOT_FOUND("System description {} not found"),
    /**
     * Two arguments in this order: the latest description, then the one requested. Swapping them
     * inverts the meaning of the message.
     */
    AXIS_AAM_LICENSE_DESCRIPTION_NOT_LATEST("System description {} is the latest, not {}"),
    AXIS_AAM_LICENSE_INVALID("The license is invalid"),
    AXIS_AAM_LICENSE_INVALID_ALGORYTHM("Unknown license algorithm: {}"),
    AXIS_AAM_LICENSE_INVALID_KEY("Invalid license key: {}"),
    AXIS_AAM_LICENSE_JSON_PROCESSING_ERROR("The license cannot be read: {}"),
    AXIS_AAM_LICENSE_MULTILINE_READ_ERROR("The license text cannot be read: {}"),
    AXIS_AAM_LICENSE_PRIVATE_KEY_ERROR("The private key cannot be read: {}"),
    AXIS_AAM_LICENSE_SIGNATURE_INVALID("The license signature is invalid: {}"),
    AXIS_AAM_LICENSE_UNITS_MISMATCH("The license units do not match"),
    AXIS_AAM_NO_LICENSE("No license"),
    AXIS_AAM_NO_LICENSE_NODE("No license for node {}"),
    AXIS_AAM_NO_SERIAL("No serial number");

    private final String message;
}
