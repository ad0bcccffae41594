/*
 * Bean Validation check that an Integer accessory id refers to an existing record. initialize
 * keeps the annotation, and isValid looks the id up through the injected DAO, treating a thrown
 * NoRecordException as absence. A null id passes only when the annotation's required flag is
 * false.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.validation.annotation.AccessoryExists;

import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class AccessoryExistsValidator implements ConstraintValidator<AccessoryExists, Integer> {

  private AccessoryExists constraintAnnotation;

  @Autowired
  private AamDevAccessoryDao aamDevAccessoryDao;

  @Override
  public void initialize(AccessoryExists constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
    // This is the result for a null value: with required=true, null is invalid and reported with
    // the default violation message.
    boolean valid = !constraintAnnotation.required();

    if (value != null) {
      try {
        aamDevAccessoryDao.findById(value);
        valid = true;
      } catch (NoRecordException e) {
        valid = false;
        context.disableDefaultConstraintViolation();
        // Prefixes the message with "<httpErrorStatus=404> " so the 404 status travels inside the
        // violation text.
        context
            .buildConstraintViolationWithTemplate("<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message())
            .addConstraintViolation();
      }
    }

    return valid;
  }
}
