/*
 * Lets any error-code enum feed ExceptionCodesUtils: the enum supplies name() and a template, and
 * getKey turns the name into the dotted key sent to clients.
 */
package cz.nn.common.spring.web.error;

import java.util.Locale;

/**
 * Contract of the error-code enums (GeneralExceptionCodes, ServerExceptionCodes, the server's
 * *ExceptionCodes): each constant carries an English message template whose "{}" placeholders
 * take the arguments given to {@link ExceptionCodesUtils#prepareAxisErrorResponse}. The key sent
 * to clients is derived from the constant name: AXIS_AAM_ZONE_NOT_EXISTS has the key
 * "axis.aam.zone.not.exists".
 */
public interface ExceptionCodes {

    /**
     * Constant name; enums implement it already.
     */
    String name();

    /**
     * Message template, "{}" marking each argument in order.
     */
    String getMessage();

    default String getKey() {
        // Locale.ROOT keeps the lowercasing independent of the default locale; VALUE_OUT_OF_RANGE
        // becomes "value.out.of.range".
        return name().toLowerCase(Locale.ROOT).replace('_', '.');
    }
}
