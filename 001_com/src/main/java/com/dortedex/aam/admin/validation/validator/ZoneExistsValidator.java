/*
 * Looks a zone ID up in AamZoneDao and accepts it only if found, then checks it against the root
 * zone and the annotation's type list. Any failure on a non-null ID is reported with the
 * annotation's message behind a 404 status marker.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Arrays;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/**
 * A zone passes when it exists, is not the root zone (unless rootZonePossible) and, where types
 * are given, is of one of them. Otherwise it is reported as not existing, with the 404 status
 * marker, as the zone service reports the root zone.
 */
public class ZoneExistsValidator implements ConstraintValidator<ZoneExists, Integer> {

    private ZoneExists constraintAnnotation;

    @Autowired
    private AamZoneDao aamZoneDao;

    @Override
    public void initialize(final ZoneExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable final Integer value, final ConstraintValidatorContext context) {
        // This starting value is the answer for null: with required true a null fails with the
        // plain default message, and with required false it passes.
        boolean valid = !constraintAnnotation.required();
        if (value != null) {
            Optional<AamZone> zoneOpt = aamZoneDao.findAamZoneById(value);
            // Each condition is reached only when the earlier ones hold, so zoneOpt.get() runs
            // only for a found zone and the root zone is fetched only when rootZonePossible is
            // false. A found, non-root zone whose type is not in a non-empty types list fails.
            valid = zoneOpt.isPresent()
                && (constraintAnnotation.rootZonePossible() || !value.equals(aamZoneDao.getRootZone().getId()))
                && (constraintAnnotation.types().length == 0
                    || Arrays.asList(constraintAnnotation.types()).contains(zoneOpt.get().getTypeEnum()));
            if (!valid) {
                // Replacing the default violation leaves a single, prefixed message.
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate("<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message())
                    .addConstraintViolation();
            }
        }
        return valid;
    }
}
