/*
 * Checks that an Integer SIP server id exists by loading its stack configuration through the SIP
 * config DAO, treating NoRecordException as a miss. Like the certificate and SIP client checks, it
 * is bypassed when the system property customValidation.allowed is "false". In that case it
 * returns true before the required flag is even consulted. Otherwise null passes only when not
 * required, and a miss yields a 404-prefixed violation.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.SipServerExists;

import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class SipServerExistsValidator implements ConstraintValidator<SipServerExists, Integer> {

  private SipServerExists constraintAnnotation;

  @Autowired
  private SipStackCfgDao sipStackCfgDao;

  @Override
  public void initialize(SipServerExists constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
    if (System.getProperty("customValidation.allowed") != null && "false".equals(System.getProperty("customValidation.allowed"))) {
      return true;
    }
    boolean valid = !constraintAnnotation.required();

    if (value != null) {
      try {
        // The loaded configuration is discarded; only the absence of an exception counts.
        sipStackCfgDao.load(value);
        valid = true;
      } catch (NoRecordException ex) {
        valid = false;
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate("<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message())
            .addConstraintViolation();
      }
    }

    return valid;
  }
}
