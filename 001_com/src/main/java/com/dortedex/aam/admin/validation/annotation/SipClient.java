/*
 * Declared for methods and constructors, so Bean Validation applies it to a call as a whole rather
 * than to one field; SipClientValidator performs the check and required sets how null is treated.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SipClientValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks the parameters of a SIP client call: the server exists, the client exists and belongs to it, and
 * a given client body does not take another client's user ID.
 */
@Documented
@Constraint(validatedBy = SipClientValidator.class)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface SipClient {
    String message() default "Invalid SIP client";

    Class<?>[] groups() default {};

    // Payload is part of the Bean Validation contract for every constraint; none is attached by
    // default.
    Class<? extends Payload>[] payload() default {};

    /**
     * Whether a null value fails; when false, null passes.
     */
    boolean required() default true;
}
