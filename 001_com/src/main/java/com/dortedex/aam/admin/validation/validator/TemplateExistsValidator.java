/*
 * Checks, as a Bean Validation constraint, that a Long id names an existing template by asking the
 * injected DAO for it. initialize must run first, because isValid reads required and message from
 * the stored annotation.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.validation.annotation.TemplateExists;

import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.http.HttpStatus;

public class TemplateExistsValidator implements ConstraintValidator<TemplateExists, Long> {
    private TemplateExists constraintAnnotation;

    private final AamTmplDao aamTmplDao;

    public TemplateExistsValidator(final AamTmplDao aamTmplDao) {
        this.aamTmplDao = aamTmplDao;
    }

    @Override
    public void initialize(final TemplateExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable final Long value, final ConstraintValidatorContext context) {
        // A null id is valid only when the annotation is not required. A required null yields
        // false with the default violation.
        boolean valid = !constraintAnnotation.required();
        if (value != null) {
            try {
                // Only NoRecordException counts as a miss. The fetched record is discarded, and
                // any other exception propagates out of isValid.
                aamTmplDao.getById(value);
                valid = true;
            } catch (NoRecordException exception) {
                valid = false;
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(
                    "<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message()
                ).addConstraintViolation();
            }
        }
        return valid;
    }
}
