/*
 * Checks that an Integer certificate id exists by loading it through the X.509 certificate DAO,
 * treating NoRecordException as missing. Setting the system property customValidation.allowed to
 * "false" switches the check off, and then every value passes, including null. Otherwise null
 * passes only if the annotation is not required.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.CertExists;

import cz.nn.admin.dao.x509.X509CertsDao;
import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class CertExistsValidator implements ConstraintValidator<CertExists, Integer> {

  private CertExists constraintAnnotation;

  @Autowired
  private X509CertsDao x509CertsDao;

  @Override
  public void initialize(CertExists constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
    // The property is read on every call, so changing it at runtime takes effect on the next
    // validation; any value other than "false" keeps validation on.
    if (System.getProperty("customValidation.allowed") != null && "false".equals(System.getProperty("customValidation.allowed"))) {
      return true;
    }
    boolean valid = !constraintAnnotation.required();

    if (value != null) {
      try {
        x509CertsDao.get(value);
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
