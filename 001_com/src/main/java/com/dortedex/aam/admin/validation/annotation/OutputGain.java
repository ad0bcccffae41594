/*
 * Declares a constraint for a single field or parameter whose check OutputGainValidator performs,
 * reading required in its initialize; runtime retention lets the validation engine find it by
 * reflection.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.OutputGainValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that an output gain lies in the range &lt;-100000, 0&gt;.
 */
@Documented
@Constraint(validatedBy = OutputGainValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface OutputGain {
    // OutputGainValidator builds no message of its own, so this text is what every failure
    // reports, including a null under required.
    String message() default "Output gain must be in range <-100000, 0>";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Whether a null value fails; when false, null passes.
     */
    boolean required() default true;
}
