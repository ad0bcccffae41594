/*
 * The only constant's message has one placeholder, for the accessory ID. Lombok builds the
 * constructor that fills the final message field and adds getMessage().
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of device accessories. Each "{}" of a message takes the next argument given with the
 * code.
 */
@Getter
@RequiredArgsConstructor
public enum AccessoryExceptionCodes implements ExceptionCodes {
    AXIS_AAM_ACCESSORY_NOT_FOUND("Accessory with ID={} not found");

    private final String message;
}
