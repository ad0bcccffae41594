/*
 * Checks, as a Bean Validation constraint, that an Integer id matches a stored property source,
 * using a DAO that returns an Optional. The annotation stored by initialize gives the required
 * flag and the message.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.validation.annotation.ZoneSourceExists;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class ZoneSourceExistsValidator implements ConstraintValidator<ZoneSourceExists, Integer> {
    private ZoneSourceExists constraintAnnotation;

    @Autowired
    private AamPropSourceDao aamPropSourceDao;

    @Override
    public void initialize(final ZoneSourceExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable final Integer value, final ConstraintValidatorContext context) {
        boolean valid = !constraintAnnotation.required();
        if (value != null) {
            // An empty Optional makes the id invalid, whatever the required flag says.
            valid = aamPropSourceDao.findById(value).isPresent();
        }

        // Unlike the Long-id validators, this adds the 404-prefixed message on every failure,
        // including a null value when the annotation is required.
        if (!valid) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(
                    "<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message()
            ).addConstraintViolation();
        }
        return valid;
    }
}
