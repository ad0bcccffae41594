/*
 * Declares a Bean Validation constraint that MultipartFilesValidator checks on fields and method
 * parameters. Each use site chooses the allowed file suffixes through supportedSuffixes.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.MultipartFilesValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks uploaded files: each one must have a file name that ends with one of the supported suffixes.
 */
@Documented
@Constraint(validatedBy = MultipartFilesValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface MultipartFiles {
    // This single message covers every rejected file; it does not name which file or suffix
    // failed.
    String message() default "Unsupported file format";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * File name suffixes without the dot, e.g. "mp3". Empty means any suffix.
     */
    String[] supportedSuffixes() default {};
}
