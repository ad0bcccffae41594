/*
 * Accumulates failed checks as AxisParameterError entries in one list and turns them into a single
 * AxisErrorException only when throwExceptionIfFailed is called. A caller therefore runs all its
 * check calls first and throws once at the end. Passing checks add nothing to the list.
 */
package cz.nn.common.spring.web.validation;

import cz.nn.common.spring.web.error.AxisError;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.AxisParameterError;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;

/**
 * Collects several checks of one request and fails them together:
 * {@code new Validator("Zone update").check(ok, "name", "Name too long").throwExceptionIfFailed(422)}
 * throws one {@link AxisErrorException} listing every failed check as a parameter error. Messages
 * are templates whose "{}" take the arguments in order.
 */
public class Validator {

    /**
     * Only throwExceptionIfFailed reads this field; the message parameters of the check methods
     * shadow its name.
     */
    private final String message;

    /**
     * The list grows with each failed check and is never cleared, so a second call to
     * throwExceptionIfFailed throws again with the same failures.
     */
    private final List<AxisParameterError> failures = new ArrayList<>();

    /**
     * The message says what was validated and heads the error message.
     */
    public Validator(String message) {
        this.message = message;
    }

    public Validator check(boolean condition, String parameter, String message, Object... args) {
        // Records the default key REQUEST_DATA_INVALID and no rejected value.
        return check(GeneralExceptionCodes.REQUEST_DATA_INVALID.getKey(), null, condition, parameter, message, args);
    }

    /**
     * As {@link #check(boolean, String, String, Object...)}, with the key of the broken rule and
     * the rejected value recorded in the parameter error.
     */
    public Validator check(String key, String value, boolean condition, String parameter, String message,
                           Object... args) {
        // The message is formatted only for a failed check. Example: check(false, "port", "Port {}
        // out of range", 70000) records parameter port with message "Port 70000 out of range".
        if (!condition) {
            failures.add(new AxisParameterError(parameter, ExceptionCodesUtils.formatMessage(message, args), key,
                    value));
        }
        // Returns this so that checks can be chained.
        return this;
    }

    public Validator checkNotNull(Object value, String parameter) {
        // The parameter name is passed as the template argument of the VALUE_REQUIRED message, and
        // the check fails exactly when the value is null.
        return check(GeneralExceptionCodes.VALUE_REQUIRED.getKey(), null, value != null, parameter,
                GeneralExceptionCodes.VALUE_REQUIRED.getMessage(), parameter);
    }

    /**
     * Does nothing when every check passed.
     */
    public void throwExceptionIfFailed(HttpStatus status) {
        if (failures.isEmpty()) {
            return;
        }
        // Example: a validator created with "Zone update" whose failed messages are "Name too
        // long" and "Port 70000 out of range" gives "Zone update: Name too long; Port 70000 out of
        // range".
        String details = failures.stream().map(AxisParameterError::getMessage).collect(Collectors.joining("; "));
        // The overall key is always REQUEST_DATA_INVALID, whatever keys the single checks used;
        // those keys stay on their parameter errors. The status goes into the error as its number,
        // for example 422.
        AxisError error = new AxisError(status.value(), GeneralExceptionCodes.REQUEST_DATA_INVALID.getKey(),
                message + ": " + details);
        failures.forEach(error::addParameterError);
        throw new AxisErrorException(new AxisErrorResponse(error));
    }
}
