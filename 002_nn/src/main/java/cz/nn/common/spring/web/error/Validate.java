/*
 * Throws a 400 AxisErrorException when a single request value fails a basic check; every check
 * builds its error through fail, which formats the code with the parameter name as its only
 * argument.
 */
package cz.nn.common.spring.web.error;

import java.util.Collection;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;

/**
 * Checks of single request values. A failed check throws {@link AxisErrorException} with status
 * 400 and the parameter named in the error's parameterErrors.
 */
public final class Validate {

    /**
     * Used with matches(), so the whole string must be digits: "" fails, and so does "+420".
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\d+");

    private Validate() {
    }

    public static void notNull(Object value, String parameter) {
        if (value == null) {
            throw fail(GeneralExceptionCodes.VALUE_REQUIRED, parameter, null);
        }
    }

    /**
     * Rejects null and "".
     */
    public static void notEmpty(String value, String parameter) {
        if (value == null || value.isEmpty()) {
            throw fail(GeneralExceptionCodes.VALUE_EMPTY, parameter, value);
        }
    }

    /**
     * Rejects null and an empty collection.
     */
    public static void notEmptyList(Collection<?> value, String parameter) {
        if (value == null || value.isEmpty()) {
            // The collection itself is not reported as the rejected value.
            throw fail(GeneralExceptionCodes.VALUE_EMPTY, parameter, null);
        }
    }

    /**
     * Phone numbers are the numbers the SIP router dials: digits only, for example "206".
     */
    public static void mustBePhoneNumber(String value, String parameter) {
        if (value == null || !PHONE_NUMBER.matcher(value).matches()) {
            throw fail(GeneralExceptionCodes.PHONE_NUMBER_INVALID, parameter, value);
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw fail(...) and the
     * compiler sees the branch end. For VALUE_EMPTY and "name" the message is "Value of name must
     * not be empty", params holds "name", and the single parameter error repeats that message with
     * the key "value.empty".
     */
    private static AxisErrorException fail(GeneralExceptionCodes code, String parameter, String value) {
        AxisErrorResponse response = ExceptionCodesUtils.prepareAxisErrorResponse(code,
                HttpStatus.BAD_REQUEST.value(), parameter);
        response.getError().addParameterError(new AxisParameterError(parameter,
                response.getError().getMessage(), code.getKey(), value));
        return new AxisErrorException(response);
    }
}
