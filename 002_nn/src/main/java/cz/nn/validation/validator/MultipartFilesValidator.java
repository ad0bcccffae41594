/*
 * Checks an uploaded file array in order: not empty, not above max, then each file's name suffix.
 * It stops at the first failure with a violation carrying status 400 or 415.
 */
package cz.nn.validation.validator;

import cz.nn.validation.annotation.MultipartFiles;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Arrays;
import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.web.multipart.MultipartFile;

public class MultipartFilesValidator implements ConstraintValidator<MultipartFiles, MultipartFile[]> {

    private MultipartFiles constraintAnnotation;

    @Override
    public void initialize(MultipartFiles constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
    }

    @Override
    public boolean isValid(MultipartFile[] files, ConstraintValidatorContext context) {
        if (ValidatorMessages.disabled()) {
            return true;
        }
        // A null array and an empty array both fail, so this constraint cannot leave the files
        // optional.
        if (files == null || files.length == 0) {
            ValidatorMessages.violation(context, HttpStatus.BAD_REQUEST.value(), "No file uploaded");
            return false;
        }
        if (files.length > constraintAnnotation.max()) {
            ValidatorMessages.violation(context, HttpStatus.BAD_REQUEST.value(),
                    "At most " + constraintAnnotation.max() + " files may be uploaded, got " + files.length);
            return false;
        }
        String[] suffixes = constraintAnnotation.supportedSuffixes();
        if (suffixes.length == 0) {
            return true;
        }
        for (MultipartFile file : files) {
            // A null original file name is checked as an empty string, which has no dot and so
            // fails.
            String name = file.getOriginalFilename() == null ? "" : file.getOriginalFilename();
            // Takes the text after the last dot, e.g. report.PEM gives pem; with no dot the index
            // is -1 and the whole name is taken, so the next line also tests for a missing dot.
            String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (name.lastIndexOf('.') < 0 || Arrays.stream(suffixes).noneMatch(suffix::equalsIgnoreCase)) {
                ValidatorMessages.violation(context, HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(),
                        "Unsupported file " + name + ", supported: " + String.join(", ", suffixes));
                return false;
            }
        }
        return true;
    }
}
