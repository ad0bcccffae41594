/*
 * Accepts a null or non-negative source number, with no upper bound.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.SourceNumberValid;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * A source number is the 1-based selector of a multi-source event; 0 selects none, as a scheduler
 * created with autostart false has. Negative numbers fail. Whether a positive number is within the
 * event's sources is not known here.
 */
public class SourceNumberValidValidator implements ConstraintValidator<SourceNumberValid, Integer> {

    @Override
    public boolean isValid(@Nullable final Integer value, final ConstraintValidatorContext context) {
        // For example 0 and 3 pass and -1 fails; the number is never compared with any event.
        return value == null || value >= 0;
    }
}
