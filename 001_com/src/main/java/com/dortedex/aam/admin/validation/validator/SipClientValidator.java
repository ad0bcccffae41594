/*
 * Cross-parameter check on a method taking a SIP server id, a client id and optionally a
 * SipServerClientJson. The server must exist, the client must exist and belong to that server, and
 * the JSON's userId must not match another client's userinfo. Each failure replaces the default
 * violation with its own message naming the ids. Setting the system property
 * customValidation.allowed to "false" turns the whole check off.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerClientJson;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.validation.annotation.SipClient;

import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraintvalidation.SupportedValidationTarget;
import jakarta.validation.constraintvalidation.ValidationTarget;

import java.text.MessageFormat;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Makes the validator apply to a method's parameter array rather than to a single value.
 */
@SupportedValidationTarget(ValidationTarget.PARAMETERS)
public class SipClientValidator implements ConstraintValidator<SipClient, Object[]> {

  private SipClient constraintAnnotation;

  @Autowired
  private SipStackCfgDao sipStackCfgDao;

  @Autowired
  private SipStackUsersDao sipStackUsersDao;

  @Override
  public void initialize(SipClient constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(Object[] value, ConstraintValidatorContext context) {
    if (System.getProperty("customValidation.allowed") != null && "false".equals(System.getProperty("customValidation.allowed"))) {
      return true;
    }
    boolean valid = !constraintAnnotation.required();

    // When either id is null, no lookup runs and the result comes from the required flag alone.
    if ((value[0] != null) && (value[1] != null)) {
      Integer serverId = (Integer) value[0];
      Integer clientId = (Integer) value[1];

      try {
        sipStackCfgDao.load(serverId);
        try {
          // Nested inside the server lookup, so a missing server is reported before the client is
          // looked up. A missing client surfaces here as AxisErrorException rather than
          // NoRecordException.
          SipStackUsers existingUser = sipStackUsersDao.loadWithStationsById(clientId);
          // The client's port value is compared with the server id; for example, a client with
          // port 3 checked against serverId 4 fails with the "does not belong" message.
          if (existingUser.getPort()
              .equals(serverId)) {
            if (value.length == 3 && value[2] instanceof SipServerClientJson) {
              SipServerClientJson sipServerClientJson = (SipServerClientJson) value[2];
              // The client's own current userinfo is excluded, so an update that keeps its userId
              // is not reported as a duplicate.
              Stream<SipStackUsers> usersToValidate = sipStackUsersDao.loadClients()
                  .stream()
                  .filter(user -> !user.getUserinfo()
                      .equals(existingUser.getUserinfo()));
              if (usersToValidate.anyMatch(user -> user.getUserinfo()
                  .equals(sipServerClientJson.getUserId()))) {
                valid = false;
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate("Non unique userId")
                    .addConstraintViolation();
              } else {
                valid = true;
              }
            } else {
              // Without a third SipServerClientJson argument, the uniqueness check is skipped.
              valid = true;
            }
          } else {
            valid = false;
            context.disableDefaultConstraintViolation();
            context
                .buildConstraintViolationWithTemplate(MessageFormat.format("Client with ID={0} does not belong to SIP server with ID={1}", clientId,
                    serverId))
                .addConstraintViolation();
          }
        } catch (AxisErrorException ex) {
          valid = false;
          context.disableDefaultConstraintViolation();
          context.buildConstraintViolationWithTemplate(MessageFormat.format("Sip client with ID={0} does not exist", clientId))
              .addConstraintViolation();
        }
      } catch (NoRecordException ex) {
        valid = false;
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(MessageFormat.format("Sip server with ID={0} does not exist", serverId))
            .addConstraintViolation();
      }
    }

    return valid;
  }
}
