/*
 * Messages take zero, one or two arguments in the order of the text. Lombok generates the
 * constructor and the getter for the final message field. Some constant names also appear in other
 * code enums with different messages, so a static import of both would clash.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of the operational API (targets, audio sessions). Each "{}" of a message takes the
 * next argument given with the code.
 */
@Getter
@RequiredArgsConstructor
public enum OperateExceptionCodes implements ExceptionCodes {
    /**
     * Two arguments: the zone type, then the detail that follows the colon.
     */
    AXIS_AAM_CAN_NOT_ADD_DESTINATION("Zone of type {} cannot be a destination: {}"),
    AXIS_AAM_CAN_NOT_ADD_SITE("Site {} cannot be a destination"),
    AXIS_AAM_CRYPTOSUITE_MISSING("The crypto suite is missing"),
    AXIS_AAM_CUSTOM_ID_EXISTS("The custom ID is already used"),
    AXIS_AAM_DEFAULT_DEVICE_NOT_FOUND("The default device not found"),
    AXIS_AAM_DEVICE_EMPTY("No device given"),
    AXIS_AAM_DEVICE_NOT_FOUND("Device {} not found"),
    AXIS_AAM_MONITOR_DEVICE_INPUT_DISABLED("The input of the monitoring device is disabled"),
    AXIS_AAM_ONE_FILE_MUST_BE_SPECIFIED("Exactly one file must be specified"),
    AXIS_AAM_PORT_RANGE_OCCUPIED("The port range is occupied"),
    AXIS_AAM_RTP_INVALID_PAYLOAD_TYPE("Invalid RTP payload type for codec {}"),
    AXIS_AAM_SESSION_CUSTOM_NOT_FOUND("Audio session with custom ID={} not found"),
    /**
     * Two arguments: the source first, then the device.
     */
    AXIS_AAM_SESSION_MISMATCHED_DSC("Source {} does not belong to device {}"),
    /**
     * Shares its name with SourceExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND, which takes two
     * arguments. The enum type decides which message and argument count apply.
     */
    AXIS_AAM_SESSION_NOT_FOUND("Audio session with ID={} not found"),
    AXIS_AAM_SESSION_TYPE_INVALID("Invalid audio session type {}"),
    AXIS_AAM_SITE_NOT_FOUND("Site not found"),
    AXIS_AAM_SOURCE_FOR_DEVICE_NOT_FOUND("No source found for the device"),
    AXIS_AAM_SRTP_KEY_MISSING("The SRTP key is missing"),
    AXIS_AAM_TARGET_NOT_FOUND("Target {} not found"),
    AXIS_AAM_TARGET_NO_PROPERTY("Target {} has no property record"),
    AXIS_AAM_TARGET_ROOT_ZONE_PATCH("Target {} is the root zone, which cannot be changed"),
    /**
     * One argument, the priority value that was not recognised.
     */
    AXIS_AAM_UNKNOWN_PRIORITY("Unknown priority {}");

    private final String message;
}
