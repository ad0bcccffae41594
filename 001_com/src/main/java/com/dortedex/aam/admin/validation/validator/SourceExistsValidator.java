/*
 * Validates that an Integer source id refers to an existing device source by calling
 * getAamDevSource and treating NoRecordException as absence. A non-null id is valid exactly when
 * the lookup returns, and null falls back to the inverse of the annotation's required flag. On a
 * miss, the default violation is replaced by the annotation message prefixed with
 * "<httpErrorStatus=404> ".
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.validation.annotation.SourceExists;

import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class SourceExistsValidator implements ConstraintValidator<SourceExists, Integer> {

  private SourceExists constraintAnnotation;

  @Autowired
  private AamDevSourceDao aamDevSourceDao;

  @Override
  public void initialize(SourceExists constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
    // With required=true and a null input, the default constraint message is used, since no custom
    // one is built.
    boolean valid = !constraintAnnotation.required();

    if (value != null) {
      try {
        aamDevSourceDao.getAamDevSource(value);
        valid = true;
      } catch (NoRecordException exception) {
        valid = false;
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate("<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message())
            .addConstraintViolation();
      }
    }

    return valid;
  }
}
