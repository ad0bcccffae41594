/*
 * Checks that a device identified by its MAC string exists, using the Optional returned by the
 * device DAO. Unlike the id-based validators, it replaces the default message with the
 * 404-prefixed one on every failure, including a required but null MAC.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.validation.annotation.DeviceExists;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class DeviceExistsValidator implements ConstraintValidator<DeviceExists, String> {

  private DeviceExists constraintAnnotation;

  @Autowired
  private AamDevDao aamDevDao;

  @Override
  public void initialize(DeviceExists constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable String mac, ConstraintValidatorContext context) {
    boolean valid = !constraintAnnotation.required();

    if (mac != null) {
      // An empty string is passed to the lookup as it is; only null skips the lookup.
      valid = aamDevDao.getDevice(mac).isPresent();
    }

    // Runs for both failure paths: the device is absent, or the MAC is null while required=true.
    if (!valid) {
      context.disableDefaultConstraintViolation();
      context.buildConstraintViolationWithTemplate("<httpErrorStatus=" + HttpStatus.NOT_FOUND.value() + "> " + constraintAnnotation.message())
          .addConstraintViolation();
    }

    return valid;
  }
}
