/*
 * Matches a value against one compiled MAC address pattern; null passes.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.MACAddress;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Pattern;

/**
 * Accepts six pairs of hexadecimal digits separated by colons, in either case, e.g.
 * 00:0a:95:9d:68:05. A null value passes; @NotNull is used where one is required.
 */
public class MACAddressValidator implements ConstraintValidator<MACAddress, String> {

    /**
     * Anchored at both ends, so exactly 17 characters are accepted; dash separators as in
     * 00-0a-95-9d-68-05, dotted groups and extra text around the address all fail. It is compiled
     * once and shared, since a Pattern is immutable.
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$");

    @Override
    public boolean isValid(@Nullable final String value, final ConstraintValidatorContext context) {
        return value == null || MAC_PATTERN.matcher(value).matches();
    }
}
