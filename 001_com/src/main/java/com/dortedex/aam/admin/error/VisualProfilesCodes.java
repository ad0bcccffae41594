/*
 * AXIS_AAM_VISUAL_PROFILE_DEFAULT takes no argument and AXIS_AAM_VISUAL_PROFILE_NOT_FOUND takes
 * the profile ID. Lombok generates the constructor and the getter for the final message field.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of visual profiles. Each "{}" of a message takes the next argument given with the
 * code.
 */
@Getter
@RequiredArgsConstructor
public enum VisualProfilesCodes implements ExceptionCodes {
    AXIS_AAM_VISUAL_PROFILE_DEFAULT("The default visual profile cannot be changed"),
    AXIS_AAM_VISUAL_PROFILE_NOT_FOUND("Visual profile with ID={} not found");

    private final String message;
}
