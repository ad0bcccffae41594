/*
 * Checks that an Integer library id exists by testing the Optional from the library DAO's
 * findById, rather than catching an exception. On a miss it replaces the default violation with
 * the annotation message prefixed by a 404 status marker. Null is accepted only when the
 * annotation marks the value as not required.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.validation.annotation.LibraryExists;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class LibraryExistsValidator implements ConstraintValidator<LibraryExists, Integer> {

  private LibraryExists constraintAnnotation;

  @Autowired
  AamLibraryDao aamLibraryDao;

  @Override
  public void initialize(LibraryExists constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
    // This default applies only to null; any non-null id overwrites it with the lookup result.
    boolean valid = !constraintAnnotation.required();

    if (value != null) {
      if (aamLibraryDao.findById(value)
          .isPresent()) {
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
