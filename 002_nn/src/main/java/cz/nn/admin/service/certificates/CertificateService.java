/*
 * An upload runs in a fixed order. First take getCertificatesMap before anything changes, then
 * call uploadCertificateTransaction, pass its request to waitForCertToProcess and check the
 * outcome with validateCertResult. The certificate id in a valid result can then go to
 * getCertificateValidated. If that check fails, deleteCertificateRestoringParents with the earlier
 * snapshot undoes the upload. The request has to be committed before waiting, because the engine
 * only sees committed requests.
 */
package cz.nn.admin.service.certificates;

import cz.nn.admin.json.certificates.CertificateJson;
import cz.nn.admin.model.sub.X509Certs;
import cz.nn.admin.model.sub.X509StoreReq;
import cz.nn.admin.model.sub.X509StoreReqResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * Certificate service. Uploaded files are stored by the engine: the service writes a store
 * request, waits for the engine's result and reads the certificates the engine stored.
 */
public interface CertificateService {

    /**
     * Snapshot of all stored certificates by id, taken before an upload so that it can be undone.
     */
    Map<Integer, X509Certs> getCertificatesMap();

    /**
     * Writes a store request with the uploaded files (a certificate and optionally its key, or a
     * PKCS#12 file) and commits it, so that the engine sees it.
     *
     * @param files one or two files; a file named *.key goes second
     * @param password password of an encrypted key or PKCS#12 file, or null
     * @return the stored request with its id
     */
    X509StoreReq uploadCertificateTransaction(MultipartFile[] files, String password) throws IOException;

    /**
     * Waits until the engine writes its result for the request, then deletes the request. Throws
     * AxisErrorException when no result comes in time.
     */
    X509StoreReqResult waitForCertToProcess(X509StoreReq x509StoreReq);

    /**
     * Returns the result when the engine stored the certificate, otherwise throws
     * AxisErrorException telling why it did not.
     */
    X509StoreReqResult validateCertResult(X509StoreReqResult x509StoreReqResult);

    /**
     * Undoes an upload: puts back the parent links that certificates had in the snapshot and
     * deletes the uploaded certificate.
     */
    void deleteCertificateRestoringParents(Integer certId, Map<Integer, X509Certs> certsBeforeUpload);

    /**
     * The certificate, checked to have a private key that matches it; throws AxisErrorException
     * otherwise.
     */
    CertificateJson getCertificateValidated(Integer certId);

    /**
     * Unlike getCertificateValidated, this makes no private key check.
     */
    CertificateJson getCertificate(Integer certId);

    /**
     * Every stored certificate, each in the same client form that getCertificate returns.
     */
    List<CertificateJson> getCertificates();

    /**
     * Deletes the certificate. Certificates it issued lose their parent and the web server, if it
     * used it, falls back to a generated certificate.
     */
    void deleteCertificate(Integer certId);

    /**
     * The certificate of the web server, or null when it uses a generated one.
     */
    CertificateJson getActiveCertificate();
}
