/*
 * Unchecked exception that carries a complete AxisErrorResponse; the static factories build the
 * common 422 and 409 responses, each with a matching parameter error.
 */
package cz.nn.common.spring.web.error;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * Ends a request with the given {@link AxisErrorResponse}; AxisErrorHandler answers with its body
 * and status.
 */
@Getter
public class AxisErrorException extends RuntimeException {

    /**
     * transient keeps the response out of the exception's Java serialization.
     */
    private final transient AxisErrorResponse axisErrorResponse;

    public AxisErrorException(AxisErrorResponse axisErrorResponse) {
        // The exception message mirrors the error's message, or is null when the response has no
        // error.
        super(axisErrorResponse.getError() == null ? null : axisErrorResponse.getError().getMessage());
        this.axisErrorResponse = axisErrorResponse;
    }

    /**
     * 422 for a value the named parameter may not take.
     */
    public static AxisErrorException reportInvalidValue(String parameter) {
        // Fills the VALUE_INVALID message template with the parameter name, then uses the result
        // as the reason.
        return reportInvalidValue(parameter,
                ExceptionCodesUtils.formatMessage(GeneralExceptionCodes.VALUE_INVALID.getMessage(), parameter));
    }

    /**
     * 422 for a value the named parameter may not take, with the reason as message.
     */
    public static AxisErrorException reportInvalidValue(String parameter, String message) {
        AxisErrorResponse response = ExceptionCodesUtils.prepareAxisErrorResponse(
                GeneralExceptionCodes.VALUE_INVALID, HttpStatus.UNPROCESSABLE_ENTITY.value(), parameter);
        // The prepared message is replaced by the given reason, and the same reason goes into the
        // parameter error.
        response.getError().setMessage(message);
        response.getError().addParameterError(new AxisParameterError(parameter, message,
                GeneralExceptionCodes.VALUE_INVALID.getKey(), null));
        return new AxisErrorException(response);
    }

    /**
     * 409 for a value of the named parameter that another record already has.
     */
    public static AxisErrorException reportUnique(String parameter, String value) {
        AxisErrorResponse response = ExceptionCodesUtils.prepareAxisErrorResponse(
                GeneralExceptionCodes.VALUE_NOT_UNIQUE, HttpStatus.CONFLICT.value(), parameter, value);
        // Reuses the message prepared from the parameter and the value, and records the duplicate
        // value as the rejected one.
        response.getError().addParameterError(new AxisParameterError(parameter,
                response.getError().getMessage(), GeneralExceptionCodes.VALUE_NOT_UNIQUE.getKey(), value));
        return new AxisErrorException(response);
    }
}
