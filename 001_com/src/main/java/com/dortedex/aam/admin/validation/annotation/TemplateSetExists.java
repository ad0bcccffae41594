/*
 * Field or parameter constraint for TemplateSetExistsValidator, read at runtime by the validation
 * engine; required chooses whether a null template set ID is accepted.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.TemplateSetExistsValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that a template set with the given ID exists.
 */
@Documented
@Constraint(validatedBy = TemplateSetExistsValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface TemplateSetExists {
    // Default violation text; with no braces in it, message interpolation leaves it as written.
    String message() default "Template set does not exist";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Whether a null value fails; when false, null passes.
     */
    boolean required() default true;
}
