/*
 * Declares a class-level Bean Validation constraint. Because it targets types, EventTimesValidator
 * receives the whole object and can compare its two times.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.EventTimesValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that an event's from time is before its to time.
 */
@Documented
@Constraint(validatedBy = EventTimesValidator.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EventTimes {
    // The violation is reported against the object as a whole, not against a single field.
    String message() default "Time from must be before time to";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
