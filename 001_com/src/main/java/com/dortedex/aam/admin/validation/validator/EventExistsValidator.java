/*
 * Confirms that an Integer event id refers to a scheduler calendar entry, using getById and
 * treating NoRecordException as absence. initialize must run before isValid because the required
 * flag and the message come from the stored annotation. A found id is valid whatever the required
 * flag says, and an unknown id adds a violation with a 404 prefix.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.validation.annotation.EventExists;

import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;

public class EventExistsValidator implements ConstraintValidator<EventExists, Integer> {

  private EventExists constraintAnnotation;

  @Autowired
  private DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;

  @Override
  public void initialize(EventExists constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
    // A null value is valid with required=false; with required=true it fails with the default
    // message.
    boolean valid = !constraintAnnotation.required();

    if (value != null) {
      try {
        dbItfSchedulerCalendarDao.getById(value);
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
