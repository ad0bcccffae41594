/*
 * Turns an error code and its arguments into an AxisErrorResponse: the template is filled one
 * placeholder at a time, and each argument is also added as text to the error's params, so clients
 * get the raw values beside the message.
 */
package cz.nn.common.spring.web.error;

import java.util.Arrays;

/**
 * Builds error responses from {@link ExceptionCodes}.
 */
public final class ExceptionCodesUtils {

    private static final String PLACEHOLDER = "{}";

    /**
     * Only static helpers, never instantiated.
     */
    private ExceptionCodesUtils() {
    }

    /**
     * The response for the code with the given HTTP status; each "{}" of the code's message takes
     * the next argument. For example ZONE_NOT_EXISTS ("Zone with ID={} does not exist"), 404, 7
     * gives code 404, key "...zone.not.exists" and message "Zone with ID=7 does not exist".
     */
    public static AxisErrorResponse prepareAxisErrorResponse(ExceptionCodes code, int status, Object... args) {
        AxisError error = new AxisError(status, code.getKey(), formatMessage(code.getMessage(), args));
        // An explicit null varargs array means no arguments: params stay empty and the template
        // comes back unfilled.
        if (args != null) {
            Arrays.stream(args).map(ExceptionCodesUtils::toText).forEach(error.getParams()::add);
        }
        return new AxisErrorResponse(error);
    }

    /**
     * Replaces each "{}" of the template with the next argument; placeholders without an argument
     * stay, arguments without a placeholder are dropped.
     */
    public static String formatMessage(String template, Object... args) {
        if (template == null || args == null || args.length == 0) {
            return template;
        }
        StringBuilder result = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            // The search runs on the template, never on the text built so far, so a "{}" inside an
            // argument stays as written.
            int at = template.indexOf(PLACEHOLDER, from);
            if (at < 0) {
                break;
            }
            result.append(template, from, at).append(toText(arg));
            from = at + PLACEHOLDER.length();
        }
        // Example: "Value {} is out of range {} to {}" with 5 and 1 gives "Value 5 is out of range
        // 1 to {}".
        return result.append(template.substring(from)).toString();
    }

    private static String toText(Object arg) {
        // An array argument prints its elements, new Object[]{1, 2} as "[1, 2]", where
        // String.valueOf would give only its type and hash code.
        if (arg instanceof Object[] array) {
            return Arrays.deepToString(array);
        }
        return String.valueOf(arg);
    }
}
