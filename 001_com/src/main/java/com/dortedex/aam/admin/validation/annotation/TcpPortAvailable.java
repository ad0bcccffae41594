/*
 * Field or parameter constraint whose TcpPortAvailableValidator passes required on through
 * setRequired in its initialize, then checks the range and that no used port has this number over
 * TCP.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.TcpPortAvailableValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that a TCP port lies in &lt;1, 65535&gt; and is not in use over TCP.
 */
@Documented
@Constraint(validatedBy = TcpPortAvailableValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface TcpPortAvailable {
    // Every failure reports this same text, whether the port is null under required, out of range
    // or in use.
    String message() default "TCP port is not available";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Whether a null value fails; when false, null passes.
     */
    boolean required() default true;
}
