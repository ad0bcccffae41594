/*
 * AXIS_AAM_SHORTCUT_INVALID_TYPE takes the shortcut, then the type it was required to have;
 * AXIS_AAM_SHORTCUT_NOT_FOUND takes the ID. Lombok generates the constructor and the getter.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of the operator interface shortcuts. Each "{}" of a message takes the next argument
 * given with the code.
 */
@Getter
@RequiredArgsConstructor
public enum OpIfcShortcutExceptionCodes implements ExceptionCodes {
    AXIS_AAM_SHORTCUT_INVALID_TYPE("Shortcut {} is not of type {}"),
    AXIS_AAM_SHORTCUT_NOT_FOUND("Shortcut with ID={} not found");

    private final String message;
}
