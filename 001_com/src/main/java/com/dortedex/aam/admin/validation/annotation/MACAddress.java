/*
 * Declares a Bean Validation constraint that MACAddressValidator checks on fields, parameters and
 * type uses. Unlike most of these annotations, it has no required member.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.MACAddressValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that a string is a MAC address: six pairs of hexadecimal digits separated by colons, e.g.
 * 00:0a:95:9d:68:05. It may also annotate the element type of a list, e.g. {@code List<@MACAddress String>}.
 */
@Documented
@Constraint(validatedBy = MACAddressValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MACAddress {
    // When the annotation sits on a list's element type, each element that fails reports this
    // message separately.
    String message() default "Invalid MAC address";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
