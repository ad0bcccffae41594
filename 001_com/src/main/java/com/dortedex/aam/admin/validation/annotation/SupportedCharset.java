/*
 * Field or parameter constraint whose check SupportedCharsetValidator runs; the annotation carries
 * the list of character set names to test against, and required sets how a null text is judged.
 * Runtime retention lets the engine read both at validation time.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SupportedCharsetValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that every character of a text can be encoded in one of the supported character sets, by
 * default those of the display texts: Latin 1, Latin CE, Greek, Cyrillic and Hebrew.
 */
@Documented
@Constraint(validatedBy = SupportedCharsetValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface SupportedCharset {
    String message() default "Text contains unsupported characters";

    Class<?>[] groups() default {};

    // Groups and payload follow the Bean Validation contract; empty groups mean the default group
    // only.
    Class<? extends Payload>[] payload() default {};

    /**
     * Whether a null value fails; when false, null passes.
     */
    boolean required() default true;

    /**
     * Names of the character sets, as {@link java.nio.charset.Charset#forName(String)} takes them.
     */
    String[] supportedCharset() default {"ISO-8859-1", "ISO-8859-2", "ISO-8859-7", "ISO-8859-5", "ISO-8859-8"};
}
