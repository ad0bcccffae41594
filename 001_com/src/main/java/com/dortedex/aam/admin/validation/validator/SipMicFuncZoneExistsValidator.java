/*
 * Looks up the zone ID of a SIP microphone function in AamZoneDao. When no zone has that ID, it
 * replaces the default violation with the annotation's message prefixed by a 404 status marker.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicFuncJson;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.validation.annotation.SipMicFuncZoneExists;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/**
 * A function slot that is empty, or that names no zone, passes; a zone it names must exist. Which
 * functions need a zone, and of which type, the SIP microphone service checks.
 */
public class SipMicFuncZoneExistsValidator implements ConstraintValidator<SipMicFuncZoneExists, SipMicFuncJson> {

    /**
     * Kept from initialize so that isValid can build the message from it.
     */
    private SipMicFuncZoneExists constraintAnnotation;

    @Autowired
    private AamZoneDao aamZoneDao;

    @Override
    public void initialize(final SipMicFuncZoneExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable final SipMicFuncJson value, final ConstraintValidatorContext context) {
        // Short-circuit order matters: the DAO is queried only when both the function and its zone
        // ID are present.
        if (value == null || value.getZoneId() == null || aamZoneDao.findAamZoneById(value.getZoneId()).isPresent()) {
            return true;
        }
        // Without this the plain message would be reported beside the prefixed one; for a missing
        // zone 12 the result is "<httpErrorStatus=404> Zone does not exist".
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate("<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message())
            .addConstraintViolation();
        return false;
    }
}
