/*
 * Field or parameter constraint checked by TemplateExistsValidator; the validation engine finds it
 * through the Constraint binding kept at runtime, and required tells whether a null template ID
 * fails.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.TemplateExistsValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that a template with the given ID exists.
 */
@Documented
@Constraint(validatedBy = TemplateExistsValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface TemplateExists {
    String message() default "Template does not exist";

    // Groups and payload are required on every Bean Validation constraint; left empty, the check
    // belongs to the default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Whether a null value fails; when false, null passes.
     */
    boolean required() default true;
}
