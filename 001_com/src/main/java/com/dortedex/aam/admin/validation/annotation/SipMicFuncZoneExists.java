/*
 * Field or parameter constraint whose SipMicFuncZoneExistsValidator receives a whole
 * SipMicFuncJson and looks at its zone ID; with no required attribute, a null function passes.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SipMicFuncZoneExistsValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that the zone that a SIP microphone function names exists.
 */
@Documented
@Constraint(validatedBy = SipMicFuncZoneExistsValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface SipMicFuncZoneExists {
    // The validator reuses this text behind a 404 status marker when it reports a missing zone.
    String message() default "Zone does not exist";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
