/*
 * Validates that an Integer library item id exists: findById is called only for its effect, and a
 * thrown NoRecordException marks the id as unknown. The stored annotation supplies both the
 * required flag used for null and the message. On a miss, that message is sent with a
 * "<httpErrorStatus=404> " prefix in place of the default violation.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.validation.annotation.LibraryItemExists;

import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class LibraryItemExistsValidator implements ConstraintValidator<LibraryItemExists, Integer> {

  private LibraryItemExists constraintAnnotation;

  @Autowired
  private AamLibraryItemDao libraryItemDao;

  @Override
  public void initialize(LibraryItemExists constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
    boolean valid = !constraintAnnotation.required();

    if (value != null) {
      try {
        // The returned item is discarded; only whether the call throws matters.
        libraryItemDao.findById(value);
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
