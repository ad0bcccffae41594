/*
 * The first constant takes no argument, and each of the others takes a single ID or name. Lombok
 * generates the constructor and the getter for the final message field.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of users, groups and roles. Each "{}" of a message takes the next argument given
 * with the code.
 */
@Getter
@RequiredArgsConstructor
public enum UserManagementExceptionCodes implements ExceptionCodes {
    AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS("Failed to get the data from the operating system"),
    /**
     * One argument: the group that is the default one.
     */
    AXIS_AAM_GROUP_DEFAULT("Group {} is the default group"),
    AXIS_AAM_GROUP_DOES_NOT_EXISTS("Group with ID={} does not exist"),
    AXIS_AAM_ROLE_CANNOT_BE_CHANGED_BY_UI("Role {} cannot be changed in the web UI"),
    AXIS_AAM_ROLE_NOT_FOUND("Role with ID={} not found"),
    AXIS_AAM_USER_DOES_NOT_EXISTS("User with ID={} does not exist");

    private final String message;
}
