/*
 * Lists the error codes used across the application, each with an English template; a constant's
 * name is also its client key, so renaming a constant changes what clients receive.
 */
package cz.nn.common.spring.web.error;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes shared by every part of the application.
 */
@Getter
@RequiredArgsConstructor
public enum GeneralExceptionCodes implements ExceptionCodes {
    REQUEST_DATA_INVALID("Request data are invalid"),
    REQUEST_CONFLICT("Request conflicts with the current state"),
    VALUE_REQUIRED("Value of {} must not be null"),
    VALUE_EMPTY("Value of {} must not be empty"),
    VALUE_INVALID("Invalid value of {}"),
    /**
     * Takes two arguments in order: the parameter name, then the value.
     */
    VALUE_NOT_UNIQUE("Parameter {} value {} is already used"),
    /**
     * Takes three arguments: the value, the lower bound and the upper bound.
     */
    VALUE_OUT_OF_RANGE("Value {} is out of range {} to {}"),
    PHONE_NUMBER_INVALID("Value of {} must be a phone number (digits only)"),
    INSTANCE_NOT_FOUND("No instance of {} found"),
    /**
     * Its key is "object.does.not.exists", taken from the name as written.
     */
    OBJECT_DOES_NOT_EXISTS("Object {} with ID={} does not exist"),
    CATEGORY_NOT_FOUND("Category {} not found"),
    DEVICE_MAC_NOT_FOUND("Device with MAC address {} not found"),
    COMMAND_NOT_FOUND("Command with ID={} not found"),
    COMMAND_ERROR("Command with ID={} failed with result type {} and result {}"),
    PORT_INVALID("Port is invalid"),
    LOGS_COMPUTED("Logs are being collected already, try again later"),
    USERNAME_TAKEN("Username is already taken"),
    SIP_AUTH_ID_TAKEN("SIP login {} is already used");

    /**
     * Lombok's getter on this field implements ExceptionCodes.getMessage.
     */
    private final String message;
}
