/*
 * Validates a certificate id in two steps, first against the DAO and then against the certificate
 * service. Each failure is reported through ValidatorMessages with its own HTTP status. The
 * annotation captured in initialize supplies required and the fallback message.
 */
package cz.nn.validation.validator;

import cz.nn.admin.dao.x509.X509CertsDao;
import cz.nn.admin.service.certificates.CertificateService;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.validation.annotation.CertExistsAndHasPrivateKey;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/**
 * Checks that the certificate is stored, then loads it the validated way
 * (CertificateService.getCertificateValidated), which fails for a certificate without its
 * private key.
 */
public class CertExistsAndHasPrivateKeyValidator implements ConstraintValidator<CertExistsAndHasPrivateKey, Integer> {

    private CertExistsAndHasPrivateKey constraintAnnotation;

    /**
     * Injected fields are set only when Spring creates the validator; a validator constructed any
     * other way keeps them null.
     */
    @Autowired
    private X509CertsDao x509CertsDao;

    @Autowired
    private CertificateService certificateService;

    @Override
    public void initialize(CertExistsAndHasPrivateKey constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
    }

    @Override
    public boolean isValid(Integer certId, ConstraintValidatorContext context) {
        // Checked first, so a disabled run accepts even a null id.
        if (ValidatorMessages.disabled()) {
            return true;
        }
        if (certId == null) {
            return !constraintAnnotation.required();
        }
        try {
            // Called only to detect absence; the loaded row is discarded.
            x509CertsDao.get(certId);
        } catch (NoRecordException ex) {
            ValidatorMessages.violation(context, HttpStatus.NOT_FOUND.value(),
                    "Certificate with ID=" + certId + " does not exist");
            return false;
        }
        try {
            certificateService.getCertificateValidated(certId);
        } catch (AxisErrorException ex) {
            // The service's own status and message are passed on, e.g. a failure response with
            // status 400 answers 400; a null message falls back to the annotation's.
            ValidatorMessages.violation(context, ex.getAxisErrorResponse().getStatus(),
                    ex.getMessage() == null ? constraintAnnotation.message() : ex.getMessage());
            return false;
        }
        return true;
    }
}
