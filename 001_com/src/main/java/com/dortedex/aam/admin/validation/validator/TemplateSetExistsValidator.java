/*
 * Checks, as a Bean Validation constraint, that a Long id names an existing template set, using
 * the injected DAO's getOne. initialize must run first so isValid can read required and message
 * from the annotation.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamTmplSetDao;
import com.dortedex.aam.admin.validation.annotation.TemplateSetExists;

import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.http.HttpStatus;

public class TemplateSetExistsValidator implements ConstraintValidator<TemplateSetExists, Long> {
    private TemplateSetExists constraintAnnotation;

    private final AamTmplSetDao aamTmplSetDao;

    public TemplateSetExistsValidator(final AamTmplSetDao aamTmplSetDao) {
        this.aamTmplSetDao = aamTmplSetDao;
    }

    @Override
    public void initialize(final TemplateSetExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable final Long value, final ConstraintValidatorContext context) {
        // Null passes only if the annotation is not required.
        boolean valid = !constraintAnnotation.required();
        if (value != null) {
            try {
                // Existence is shown by getOne returning rather than throwing NoRecordException.
                // The returned value itself is unused.
                aamTmplSetDao.getOne(value);
                valid = true;
            } catch (NoRecordException exception) {
                valid = false;
                context.disableDefaultConstraintViolation();
                // Replaces the default violation with one prefixed by the status code, so message
                // "X" becomes "<httpErrorStatus=404> X".
                context.buildConstraintViolationWithTemplate(
                        "<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message()
                ).addConstraintViolation();
            }
        }
        return valid;
    }
}
