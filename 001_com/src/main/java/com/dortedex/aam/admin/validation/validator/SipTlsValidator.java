/*
 * Accepts a SIP server body unless TLS is enabled and its tlsCertid is null.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerJson;
import com.dortedex.aam.admin.validation.annotation.SipTls;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * A SIP server with TLS enabled must name the certificate it serves TLS with; with TLS disabled
 * the certificate is optional. Whether the certificate exists is checked by @CertExists.
 */
public class SipTlsValidator implements ConstraintValidator<SipTls, SipServerJson> {

    @Override
    public boolean isValid(@Nullable final SipServerJson value, final ConstraintValidatorContext context) {
        // Evaluated left to right, so a null body is never dereferenced. TLS on with tlsCertid
        // null fails, and TLS off with tlsCertid null passes.
        return value == null || !value.isTlsEnabled() || value.getTlsCertid() != null;
    }
}
