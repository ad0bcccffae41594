/*
 * Static guards that throw an AxisErrorException at once on a failed condition, unlike Validator,
 * which collects failures first. Each guard uses a fixed error code and HTTP status, and the
 * caller's formatted message replaces the code's own message.
 */
package cz.nn.common.spring.web.validation;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodes;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;

import org.springframework.http.HttpStatus;

/**
 * Checks of the state a request meets. The message is a template whose "{}" take the arguments
 * in order, as in "Client {} does not belong to SIP server {}".
 */
public final class Verify {

    /**
     * The private constructor prevents instances; only the static guards are used.
     */
    private Verify() {
    }

    /**
     * 409 with the message when the condition does not hold.
     */
    public static void noConflict(boolean condition, String message, Object... args) {
        if (!condition) {
            throw fail(GeneralExceptionCodes.REQUEST_CONFLICT, HttpStatus.CONFLICT, message, args);
        }
    }

    /**
     * 400 with the message when the value is null.
     */
    public static void notNull(Object value, String message, Object... args) {
        if (value == null) {
            throw fail(GeneralExceptionCodes.REQUEST_DATA_INVALID, HttpStatus.BAD_REQUEST, message, args);
        }
    }

    private static AxisErrorException fail(ExceptionCodes code, HttpStatus status, String message, Object... args) {
        // The response for the code is built first with the same arguments, then its message is
        // overwritten with the caller's formatted text.
        AxisErrorResponse response = ExceptionCodesUtils.prepareAxisErrorResponse(code, status.value(), args);
        response.getError().setMessage(ExceptionCodesUtils.formatMessage(message, args));
        // fail returns the exception instead of throwing it, so callers write throw fail(...) and
        // the compiler sees that the branch ends there.
        return new AxisErrorException(response);
    }
}
