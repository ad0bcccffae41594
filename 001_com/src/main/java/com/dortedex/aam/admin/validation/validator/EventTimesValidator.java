/*
 * Class-level check on an event's time range. When both from and to are set, from must be strictly
 * before to, with one exception for equal midnight times; if either is missing, the object passes.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.validation.annotation.EventTimes;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class EventTimesValidator implements ConstraintValidator<EventTimes, EventJson> {

  @Override
  public void initialize(EventTimes constraintAnnotation) {
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(EventJson eventJson, ConstraintValidatorContext context) {
    boolean valid;

    if (eventJson.getFrom() != null && eventJson.getTo() != null) {
      valid = eventJson.getFrom().isBefore(eventJson.getTo());
      // For example, from = to = 00:00 passes, while from = to = 08:30 fails.
      if (eventJson.getFrom().equals(eventJson.getTo()) && eventJson.getFrom().getHour() == 0 && eventJson.getFrom().getMinute() == 0) {
        valid = true;
      }
    } else {
      valid = true;
    }
    return valid;
  }
}
