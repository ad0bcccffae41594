/*
 * Neither message has a placeholder, so both codes are raised without arguments. Lombok generates
 * the constructor that fills message and its getter.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of the permission checks of the web API. Each "{}" of a message takes the next
 * argument given with the code.
 */
@Getter
@RequiredArgsConstructor
public enum AuthorizationExceptionCodes implements ExceptionCodes {
    AXIS_AAM_FORBIDDEN("The user has no permission for this operation"),
    AXIS_AAM_NOT_REGISTERED("The user is not registered");

    private final String message;
}
