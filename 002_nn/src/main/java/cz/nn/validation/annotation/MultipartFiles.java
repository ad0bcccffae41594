/*
 * Bean Validation constraint on an array of uploaded files, checked at runtime by
 * MultipartFilesValidator against the limits set here.
 */
package cz.nn.validation.annotation;

import cz.nn.validation.validator.MultipartFilesValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated uploaded files (MultipartFile[]) must be at least one and at most max files, each
 * with a name ending in one of supportedSuffixes (any case; no list allows any name). Too few or
 * too many files answer 400, an unsupported file 415.
 */
@Documented
@Constraint(validatedBy = MultipartFilesValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface MultipartFiles {

    // Each failure is reported with the validator's own message, so clients do not see this
    // default text for those failures.
    String message() default "Invalid files";

    // The Integer.MAX_VALUE default leaves the count unlimited above the one-file minimum.
    int max() default Integer.MAX_VALUE;

    /**
     * Allowed file name suffixes without the dot, such as "pem".
     */
    String[] supportedSuffixes() default {};

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
