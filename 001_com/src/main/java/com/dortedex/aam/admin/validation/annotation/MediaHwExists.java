/*
 * Declares a Bean Validation constraint that MediaHwExistsValidator checks on fields and method
 * parameters. The annotation is retained at run time so the validator can read whether a null
 * value fails.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.MediaHwExistsValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that a media hardware endpoint with the given ID exists.
 */
@Documented
@Constraint(validatedBy = MediaHwExistsValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface MediaHwExists {
    // This text is used whenever a use site gives no message of its own.
    String message() default "Media hardware endpoint does not exist";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Whether a null value fails; when false, null passes.
     */
    boolean required() default true;
}
