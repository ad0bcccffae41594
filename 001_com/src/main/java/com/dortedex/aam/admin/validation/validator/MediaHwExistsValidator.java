/*
 * Checks that an Integer media hardware endpoint id exists by calling getMedia on the endpoint DAO
 * and treating NoRecordException as absence. A null value is valid exactly when the annotation's
 * required flag is false. A missing id yields a single custom violation whose text starts with the
 * 404 status marker.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.MediaHwEndpointDao;
import com.dortedex.aam.admin.validation.annotation.MediaHwExists;

import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class MediaHwExistsValidator implements ConstraintValidator<MediaHwExists, Integer> {

  private MediaHwExists constraintAnnotation;

  @Autowired
  private MediaHwEndpointDao mediaHwEndpointDao;

  @Override
  public void initialize(MediaHwExists constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
    boolean valid = !constraintAnnotation.required();

    if (value != null) {
      try {
        mediaHwEndpointDao.getMedia(value);
        valid = true;
      } catch (NoRecordException ex) {
        valid = false;
        // Disabling the default first means the caller sees only the 404-prefixed message, not two
        // violations.
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate("<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message())
            .addConstraintViolation();
      }
    }

    return valid;
  }
}
