/*
 * AXIS_AAM_ACCESSORY_CONTROL_NUM_NOT_FOUND takes the control first and the microphone second;
 * AXIS_AAM_SIP_MIC_NOT_FOUND takes only the microphone. Lombok generates the constructor and the
 * getter.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of SIP microphones. Each "{}" of a message takes the next argument given with the
 * code.
 */
@Getter
@RequiredArgsConstructor
public enum SipMicExceptionCodes implements ExceptionCodes {
    AXIS_AAM_ACCESSORY_CONTROL_NUM_NOT_FOUND("Control {} of SIP microphone {} not found"),
    AXIS_AAM_SIP_MIC_NOT_FOUND("SIP microphone {} not found");

    private final String message;
}
