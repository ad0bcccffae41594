/*
 * Validates that an Integer scheduler id exists by loading it through the schedulers DAO. A
 * NoRecordException marks the id as unknown and produces a violation prefixed with the 404 status
 * marker. Null values skip the lookup and pass or fail on the annotation's required flag alone.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.validation.annotation.SchedulerExists;

import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class SchedulerExistsValidator implements ConstraintValidator<SchedulerExists, Integer> {

  private SchedulerExists constraintAnnotation;

  @Autowired
  private DbItfSchedulersDao dbItfSchedulersDao;

  @Override
  public void initialize(SchedulerExists constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
    // For example, required=false and value=null returns true without any database access.
    boolean valid = !constraintAnnotation.required();

    if (value != null) {
      try {
        // The id is unboxed with intValue only inside the null check, so a null id never reaches
        // the load call.
        dbItfSchedulersDao.load(value.intValue());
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
