/*
 * Field or parameter constraint run by UdpPortAvailableValidator, which hands required to its base
 * class in initialize and fails a port that is out of range or already used over UDP; the same
 * number in use over TCP does not count.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.UdpPortAvailableValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that a UDP port lies in &lt;1, 65535&gt; and is not in use over UDP.
 */
@Documented
@Constraint(validatedBy = UdpPortAvailableValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface UdpPortAvailable {
    // Shared by every failure, null included.
    String message() default "UDP port is not available";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Whether a null value fails; when false, null passes.
     */
    boolean required() default true;
}
