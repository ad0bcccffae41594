/*
 * Class-level constraint: SipTlsValidator gets the whole SipServerJson, since the rule ties two of
 * its fields together, the TLS flag and the certificate ID. A null object passes.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SipTlsValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks the TLS settings of a SIP server: a server with TLS enabled needs a certificate.
 */
@Documented
@Constraint(validatedBy = SipTlsValidator.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SipTls {
    // Reported as is, since the validator adds no message of its own.
    String message() default "TLS enabled requires a certificate (tlsCertid)";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
