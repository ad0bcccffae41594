/*
 * Lombok generates the constructor and the getter for the final message field. Messages take zero,
 * one or two arguments in the order of the text.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of volume controllers. Each "{}" of a message takes the next argument given with the
 * code.
 */
@Getter
@RequiredArgsConstructor
public enum VolumeControllerExceptionCodes implements ExceptionCodes {
    /**
     * Two arguments: the accessory first, then the zone.
     */
    AXIS_AAM_ACCESSORY_ALREADY_ASSIGNED("Accessory {} is already assigned to zone {}"),
    AXIS_AAM_COULD_NOT_CHANGE_MUTE("The mute state could not be changed"),
    /**
     * Two arguments: the lower bound, then the upper bound of the allowed offset.
     */
    AXIS_AAM_CURRENT_VOLUME_MINMAX("The volume offset must be between {} and {}"),
    AXIS_AAM_MUTE_DISABLED("Muting is disabled for this volume controller"),
    AXIS_AAM_ONE_SINK_PER_DEVICE("Device {} must have exactly one sink"),
    AXIS_AAM_VOLUME_CONTROL_NOT_FOUND("Volume controller with ID={} not found");

    private final String message;
}
