/*
 * Accepts an integer gain within fixed inclusive bounds, and judges a null by the required flag
 * kept from initialize.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.OutputGain;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * Output gain is kept in thousandths of the percent-like (TV volume) scale, so the accepted range
 * is -100000 to 0: -100000 and 0 pass, 1 and -100001 fail.
 */
public class OutputGainValidator implements ConstraintValidator<OutputGain, Integer> {

    private static final int MIN_GAIN = -100000;
    private static final int MAX_GAIN = 0;

    /**
     * Read by isValid for required, so it must be set before the first call.
     */
    private OutputGain constraintAnnotation;

    @Override
    public void initialize(final OutputGain constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable final Integer value, final ConstraintValidatorContext context) {
        if (value == null) {
            return !constraintAnnotation.required();
        }
        // Both bounds are inclusive: -50000 passes, while 5 is above MAX_GAIN and fails.
        return value >= MIN_GAIN && value <= MAX_GAIN;
    }
}
