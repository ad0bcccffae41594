/*
 * Declares a Bean Validation constraint that DirTraversalValidator checks on fields and method
 * parameters. It has no required member, so it gives no per-use choice about null values.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.DirTraversalValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that a path inside a library does not climb out of it: no path element may be "..".
 */
@Documented
@Constraint(validatedBy = DirTraversalValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface DirTraversal {
    // This text is reported for any path the validator rejects.
    String message() default "Path contains invalid sequence";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
