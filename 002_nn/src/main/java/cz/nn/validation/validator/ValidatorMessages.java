/*
 * Helpers that the validators share: a switch that turns custom validation off, and a way to
 * replace the default violation with a status-prefixed, escaped message.
 */
package cz.nn.validation.validator;

import jakarta.validation.ConstraintValidatorContext;

/**
 * Shared parts of the validators. A violation replaces the default one by a message answered with
 * the given HTTP status (the "&lt;httpErrorStatus=...&gt; " prefix that AxisErrorHandler reads).
 */
public final class ValidatorMessages {

    private ValidatorMessages() {
    }

    /**
     * Custom validation is off when the system property customValidation.allowed is "false", as
     * for the server's own validators.
     */
    static boolean disabled() {
        return "false".equals(System.getProperty("customValidation.allowed"));
    }

    public static void violation(ConstraintValidatorContext context, int status, String message) {
        // Without this call the annotation's default message would be reported alongside the
        // custom one.
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate("<httpErrorStatus=" + status + "> " + escape(message))
                .addConstraintViolation();
    }

    /**
     * Message templates treat {, } and $ as expressions; plain text escapes them.
     */
    private static String escape(String text) {
        // Backslashes are escaped first so the ones added before {, } and $ are not doubled;
        // String.valueOf turns a null message into "null".
        return String.valueOf(text).replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
