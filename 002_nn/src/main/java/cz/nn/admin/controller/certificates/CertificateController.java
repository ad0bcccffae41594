/*
 * Exposes REST endpoints under /webapi/v1/certificates for uploading, listing, deleting and
 * reading the active certificate, each delegating to CertificateService. Upload is the only
 * multi-step flow. It snapshots the existing certificates, submits the files, obtains and checks
 * the store result, then reloads the new certificate with or without the private-key check. If the
 * checked load fails, the new certificate is deleted using the snapshot before the error
 * propagates. No state is kept beyond the injected service.
 */
package cz.nn.admin.controller.certificates;

import cz.nn.admin.annotation.CommonConfigurationLog;
import cz.nn.admin.json.certificates.CertificateJson;
import cz.nn.admin.model.sub.X509Certs;
import cz.nn.admin.model.sub.X509StoreReq;
import cz.nn.admin.model.sub.X509StoreReqResult;
import cz.nn.admin.service.certificates.CertificateService;
import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.validation.annotation.CertExistsAndHasPrivateKey;
import cz.nn.validation.annotation.MultipartFiles;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.validation.Valid;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/webapi/v1/certificates")
@Validated
@Slf4j
public class CertificateController {

    private final CertificateService certificateService;

    public CertificateController(CertificateService certificateService) {
        this.certificateService = certificateService;
    }

    @PostMapping("upload")
    @Operation(summary = "Upload certificate", description = "A POST request to upload valid certificate in supported formats (cert, crt, key, pem, pfx, p12).")
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @CommonConfigurationLog(value = DbitfEUpdateEvent.INSERT, specificEventType = 53)
    public CertificateJson uploadCertificate(@RequestPart("files") @MultipartFiles(max = 2, supportedSuffixes = {"cert",
            "crt", "key", "pem", "pfx", "p12"}) MultipartFile[] file, @RequestPart(value = "password", required = false) String password, @RequestParam(value = "validatePrivateKey", required = false) Boolean validatePrivateKey)
            throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException,
            CertificateException, NoSuchAlgorithmException, BadPaddingException, InvalidKeySpecException, InvalidKeyException, InvalidCipherTextException, NoSuchProviderException {
        // The snapshot must be taken before anything is stored, because it is later passed to the
        // rollback deletion; taken after the upload, it would already contain the new certificate.
        Map<Integer, X509Certs> certsBeforeUpload = certificateService.getCertificatesMap();
        // Three sequential service calls submit the files and password, obtain the processing
        // result for that request and check it; an exception from any of them propagates before
        // the rollback below exists.
        X509StoreReq x509StoreReq = certificateService.uploadCertificateTransaction(file, password);
        X509StoreReqResult x509StoreReqResult = certificateService.waitForCertToProcess(x509StoreReq);
        var storeResult = certificateService.validateCertResult(x509StoreReqResult);
        Integer certId = storeResult.getCertId();
        // Only an explicit false skips the private-key check; null (parameter absent) and true
        // both take the validated path. Example: ?validatePrivateKey=false returns
        // getCertificate(certId) and never rolls back.
        if (validatePrivateKey != null && !validatePrivateKey) {
            return loadCertificateNoPrivateKey(certId);
        }
        // An AxisErrorException from the validated load deletes the certificate just stored, using
        // the pre-upload snapshot, and rethrows the same exception so the client sees the original
        // error. Other exception types are not caught and leave the certificate stored.
        try {
            return loadCertificate(certId);
        } catch (AxisErrorException aex) {
            certificateService.deleteCertificateRestoringParents(certId, certsBeforeUpload);
            throw aex;
        }
    }

    /**
     * Any AxisErrorException raised here triggers the rollback in uploadCertificate.
     */
    public CertificateJson loadCertificate(@Valid @CertExistsAndHasPrivateKey Integer certId) {
        return certificateService.getCertificateValidated(certId);
    }

    /**
     * Used only when the caller disables the private-key check; it calls getCertificate instead
     * and is never followed by a rollback.
     */
    private CertificateJson loadCertificateNoPrivateKey(Integer certId) {
        return certificateService.getCertificate(certId);
    }

    @GetMapping
    @Operation(summary = "Get certificates", description = "A GET request to retrieve information about all certificates")
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public List<CertificateJson> getCertificates() {
        return certificateService.getCertificates();
    }

    /**
     * Returns 204 with an empty body on success; any exception from the service propagates to
     * Spring's error handling.
     */
    @DeleteMapping("{certificateId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Delete certificate", description = "A DELETE request to remove a certificate. If the certificate is actively used in the https server it will be replaced by automatically generated one")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "NO_CONTENT"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @CommonConfigurationLog(value = DbitfEUpdateEvent.INSERT, specificEventType = 52)
    public void deleteCertificate(@PathVariable Integer certificateId) {
        certificateService.deleteCertificate(certificateId);
    }

    /**
     * The service result is passed through unchanged, including the case the description allows
     * where no certificate is active.
     */
    @GetMapping("active")
    @Operation(summary = "Get active certificate", description = "A GET request to retrieve information about active certificate if there is any")
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public CertificateJson getActiveCertificate() {
        return certificateService.getActiveCertificate();
    }
}
