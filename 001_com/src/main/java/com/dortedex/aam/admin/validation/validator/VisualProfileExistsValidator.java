/*
 * Checks, as a Bean Validation constraint, that a Long id matches a stored text profile. The DAO
 * lookup returns an Optional instead of throwing, and the annotation kept by initialize decides
 * null handling and the error text.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.db.model.sub.AamTextProfile;
import com.dortedex.aam.admin.orm.dao.AamTextProfileDao;
import com.dortedex.aam.admin.validation.annotation.VisualProfileExists;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class VisualProfileExistsValidator implements ConstraintValidator<VisualProfileExists, Long> {
    private VisualProfileExists constraintAnnotation;

    /**
     * Injected into the field rather than through a constructor, unlike the template validators.
     */
    @Autowired
    private AamTextProfileDao aamTextProfileDao;

    @Override
    public void initialize(final VisualProfileExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable final Long value, final ConstraintValidatorContext context) {
        // For a null id the result is simply !required, and no custom violation is added.
        boolean valid = !constraintAnnotation.required();
        if (value != null) {
            Optional<AamTextProfile> aamTextProfile = aamTextProfileDao.findById(value);

            valid = aamTextProfile.isPresent();

            // The 404-prefixed message is built only for an id that was looked up and not found.
            if (!valid) {
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(
                        "<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message()
                ).addConstraintViolation();
            }
        }
        return valid;
    }
}
