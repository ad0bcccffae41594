/*
 * Field or parameter constraint run by SourceNumberValidValidator, which accepts null and any
 * number from 0 up and rejects only negatives, so 0, 1 and 500 pass while -1 fails.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SourceNumberValidValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks a source number of an event: 0 selects no source and 1..n select a source of the event.
 */
@Documented
@Constraint(validatedBy = SourceNumberValidValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface SourceNumberValid {
    // There is no required attribute; a null number always passes.
    String message() default "Invalid source number";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
