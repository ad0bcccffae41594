/*
 * A static-only helper. The response comes from ExceptionCodesUtils with status 422, one parameter
 * error is added to it, and the exception wraps the finished response.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodes;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;

import org.springframework.http.HttpStatus;

/**
 * Errors about a single request parameter.
 */
public final class AppErrorUtil {

    /**
     * Private so that the class cannot be instantiated.
     */
    private AppErrorUtil() {
    }

    /**
     * The 422 error of the code, naming the parameter and the reason in its parameter errors, for
     * the caller to throw: reportException("parentZoneId", AXIS_AAM_MAX_ZONES_LEVELS,
     * MAX_ZONES_LEVELS_REACHED) adds {"parameter": "parentZoneId", "message":
     * "MAX_ZONES_LEVELS_REACHED"}.
     */
    public static AxisErrorException reportException(String parameter, ExceptionCodes code, AppReasonType reason) {
        AxisErrorResponse response = ExceptionCodesUtils.prepareAxisErrorResponse(code,
                HttpStatus.UNPROCESSABLE_ENTITY.value());
        // The reason goes in as its constant name, so renaming an AppReasonType constant changes
        // the message that clients receive.
        response.getError().addParameterError(parameter, reason.name());
        return new AxisErrorException(response);
    }
}
