/*
 * Field or parameter constraint run by ZoneExistsValidator, which reads required, rootZonePossible
 * and types from the annotation it keeps. The type list uses NetspkEAamZoneType and is matched
 * against the zone's type enum.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.ZoneExistsValidator;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that a zone with the given ID exists. The root zone counts as existing only where
 * {@link #rootZonePossible()} allows it, and where {@link #types()} is given the zone must be of one of them.
 */
@Documented
@Constraint(validatedBy = ZoneExistsValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface ZoneExists {
    // ZoneExistsValidator reuses this text behind a 404 status marker for a missing zone, the root
    // zone and a zone of the wrong type alike; only a null value under required keeps it plain.
    String message() default "Zone does not exist";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Whether a null value fails; when false, null passes.
     */
    boolean required() default true;

    /**
     * Whether the root zone is accepted.
     */
    boolean rootZonePossible() default false;

    /**
     * Zone types accepted; empty accepts every type.
     */
    NetspkEAamZoneType[] types() default {};
}
