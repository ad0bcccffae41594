/*
 * Validates that an Integer colour id is among the colours the DAO returns, rather than looking up
 * one id directly, so each call scans the full list from getColors. A missing id produces a
 * violation whose message carries a 404 status prefix. Null passes only when the annotation is not
 * required.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.db.model.base.AamColourBase;
import com.dortedex.aam.admin.orm.dao.AamColourDao;
import com.dortedex.aam.admin.validation.annotation.ColorExists;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;

public class ColorExistsValidator implements ConstraintValidator<ColorExists, Integer> {

  private ColorExists constraintAnnotation;

  @Autowired
  AamColourDao aamColourDao;

  @Override
  public void initialize(ColorExists constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
    boolean valid = !constraintAnnotation.required();

    if (value != null) {
      // value::equals compares Integer values, so a listed id of 5 matches value 5 regardless of
      // object identity; a null id in the list simply fails to match.
      if (aamColourDao.getColors()
          .stream()
          .map(AamColourBase::getId)
          .anyMatch(value::equals)) {
        valid = true;
      } else {
        valid = false;
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate("<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message())
            .addConstraintViolation();
      }
    }

    return valid;
  }
}
