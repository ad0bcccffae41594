/*
 * Class-level constraint: the engine hands SipClientCreateValidator the whole SipServerClientJson
 * body, so it can weigh the body's own id against its userId. There is no required attribute, and
 * the validator lets a null body pass.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SipClientCreateValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks a new SIP client: its user ID must not be used by another client.
 */
@Documented
@Constraint(validatedBy = SipClientCreateValidator.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SipClientCreate {
    String message() default "Non unique userId";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
