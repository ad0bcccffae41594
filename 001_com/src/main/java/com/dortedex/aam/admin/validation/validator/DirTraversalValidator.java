/*
 * Splits a path at slashes and backslashes and fails it when any element is exactly "..".
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.DirTraversal;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Arrays;

/**
 * Rejects a path with a ".." element, with either separator, so "a/../b" and "..\\x" fail while
 * "a/b..c.mp3" passes. A null path passes; whether it must be present is left to the caller.
 */
public class DirTraversalValidator implements ConstraintValidator<DirTraversal, String> {

    @Override
    public boolean isValid(@Nullable final String value, final ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }
        // The regex is a character class of / and \. Empty elements from "a//b" and names such as
        // "..." are not "..", so they pass, while "a/.." fails because its last element is "..".
        return Arrays.stream(value.split("[/\\\\]")).noneMatch(".."::equals);
    }
}
