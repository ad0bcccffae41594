/*
 * Checks each uploaded file's original name against the suffix list of the MultipartFiles
 * annotation kept by initialize. It stops at the first failing file and reports it through
 * ValidatorMessages with status 415. A null array, an empty one or an empty suffix list passes.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.MultipartFiles;

import cz.nn.validation.validator.ValidatorMessages;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Arrays;
import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every file must carry an original file name that ends with "." and one of the supported
 * suffixes, compared without regard to case; "song.MP3" passes for "mp3". A failure names the
 * file and the supported suffixes, with the 415 status marker.
 */
public class MultipartFilesValidator implements ConstraintValidator<MultipartFiles, MultipartFile[]> {

    /**
     * Set in initialize before isValid runs; isValid and isSupported both read its suffixes and
     * message.
     */
    private MultipartFiles constraintAnnotation;

    @Override
    public void initialize(final MultipartFiles constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable final MultipartFile[] files, final ConstraintValidatorContext context) {
        // With no suffixes configured there is nothing to match, so every file is accepted.
        if (files == null || constraintAnnotation.supportedSuffixes().length == 0) {
            return true;
        }
        for (MultipartFile file : files) {
            String name = file.getOriginalFilename();
            // A missing name cannot carry a suffix, so it fails, and the message shows "null" as
            // the name.
            if (name == null || !isSupported(name)) {
                ValidatorMessages.violation(context, HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), constraintAnnotation.message() + ": "
                        + name + " (supported: " + String.join(", ", constraintAnnotation.supportedSuffixes()) + ")");
                return false;
            }
        }
        return true;
    }

    private boolean isSupported(final String name) {
        // Locale.ROOT keeps lowercasing independent of the default locale. The dot is required and
        // only the end is tested, so for suffix "mp3" both "mp3" alone and "a.mp3.zip" fail.
        String lowerName = name.toLowerCase(Locale.ROOT);
        return Arrays.stream(constraintAnnotation.supportedSuffixes())
            .anyMatch(suffix -> lowerName.endsWith("." + suffix.toLowerCase(Locale.ROOT)));
    }
}
