/*
 * Manages stored X.509 certificates by handing uploads to a separate engine through the database
 * and then reading the outcome back. An upload is written as a store request row.
 * waitForCertToProcess polls for the engine's result row and always deletes the request, and
 * validateCertResult turns the result code into success or an HTTP error. getCertificatesMap takes
 * a snapshot of the stored certificates, which deleteCertificateRestoringParents uses to undo
 * parent links that changed since then. Reads parse the stored bytes into CertificateJson, and
 * deletion first unlinks the child certificates and the web proxy that refer to the certificate.
 */
package cz.nn.admin.service.certificates;

import cz.nn.admin.dao.net.NetWebProxyDao;
import cz.nn.admin.dao.x509.X509CertsDao;
import cz.nn.admin.dao.x509.X509StoreReqDao;
import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.admin.json.certificates.CertificateJson;
import cz.nn.admin.model.sub.NetWebProxy;
import cz.nn.admin.model.sub.X509Certs;
import cz.nn.admin.model.sub.X509StoreReq;
import cz.nn.admin.model.sub.X509StoreReqResult;
import cz.nn.common.enums.X509EStoreResult;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.nnmapper.exception.NoRecordException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.security.auth.x500.X500Principal;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Certificate service implementation. The engine answers a store request by writing a row to
 * x509_store_req_result; this service polls for it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CertificateServiceImpl implements CertificateService {

    /**
     * How long the engine has to answer a store request.
     */
    private static final int STORE_TIMEOUT_SECONDS = 30;

    /**
     * Pause between lookups; with the 30 s limit, one wait makes at most about 150 lookups before
     * it gives up.
     */
    private static final long POLL_INTERVAL_MS = 200;

    /**
     * Signed with the private key and verified with the certificate's public key to check that
     * they belong together.
     */
    private static final byte[] KEY_CHECK_DATA = "certificate key check".getBytes(StandardCharsets.US_ASCII);

    private final X509CertsDao x509CertsDao;

    private final X509StoreReqDao x509StoreReqDao;

    private final NetWebProxyDao netWebProxyDao;

    @Override
    public Map<Integer, X509Certs> getCertificatesMap() {
        // Keyed by certificate id in the order the DAO returns the rows; a later row with the same
        // id would replace an earlier one. deleteCertificateRestoringParents reads the old parent
        // ids from a map built here.
        Map<Integer, X509Certs> certs = new LinkedHashMap<>();
        x509CertsDao.getAll().forEach(cert -> certs.put(cert.getId(), cert));
        return certs;
    }

    @Override
    @Transactional
    public X509StoreReq uploadCertificateTransaction(MultipartFile[] files, String password) throws IOException {
        // files must hold at least one element, since files[0] on an empty array throws
        // ArrayIndexOutOfBoundsException; anything after the second file is ignored.
        MultipartFile certFile = files[0];
        MultipartFile keyFile = files.length > 1 ? files[1] : null;
        // The key file goes second whatever order the client sent the files in.
        if (keyFile != null && isKeyFile(certFile) && !isKeyFile(keyFile)) {
            // Swapping needs the first name to end in .key and the second not to: [server.key,
            // server.crt] becomes cert server.crt and key server.key, while two .key files, or
            // none, keep their order.
            certFile = files[1];
            keyFile = files[0];
        }
        X509StoreReq x509StoreReq = new X509StoreReq();
        x509StoreReq.setFilename(certFile.getOriginalFilename());
        x509StoreReq.setData(certFile.getBytes());
        if (keyFile != null) {
            x509StoreReq.setKeyfilename(keyFile.getOriginalFilename());
            x509StoreReq.setKeydata(keyFile.getBytes());
        }
        // An empty password is stored as null, the same as no password at all.
        x509StoreReq.setPassword(password == null || password.isEmpty() ? null : password);
        x509StoreReq.setCreated(LocalDateTime.now());
        // The id read from this object after create is the key that waitForCertToProcess polls by.
        x509StoreReqDao.create(x509StoreReq);
        log.info("Certificate store request {} written for {}", x509StoreReq.getId(), x509StoreReq.getFilename());
        // Being @Transactional, the request row commits only when this method returns, so the
        // polling in waitForCertToProcess must start after this method has returned.
        return x509StoreReq;
    }

    private static boolean isKeyFile(MultipartFile file) {
        String name = file.getOriginalFilename();
        // Case-insensitive, so "Server.KEY" counts as a key file; a missing original filename
        // never does.
        return name != null && name.toLowerCase().endsWith(".key");
    }

    @Override
    public X509StoreReqResult waitForCertToProcess(X509StoreReq x509StoreReq) {
        // Absolute end of the wait, now plus 30 × 1000 ms; the long literal keeps the product in
        // long arithmetic.
        long deadline = System.currentTimeMillis() + STORE_TIMEOUT_SECONDS * 1000L;
        try {
            while (true) {
                // Each pass looks up the result before it checks the time, so a result written 450
                // ms in is found on the fourth lookup, at about 600 ms.
                Optional<X509StoreReqResult> result = x509StoreReqDao.findResult(x509StoreReq.getId());
                if (result.isPresent()) {
                    log.info("Certificate store request {} answered: {}", x509StoreReq.getId(), result.get());
                    return result.get();
                }
                // The deadline is tested after a lookup, so one last lookup always runs at or past
                // the deadline before the wait gives up.
                if (System.currentTimeMillis() >= deadline) {
                    break;
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; control then runs the finally block and reaches the
            // same 504 error as a timeout.
            Thread.currentThread().interrupt();
        } finally {
            // The request holds the uploaded key material and password, so it does not outlive
            // the wait, answered or not.
            x509StoreReqDao.delete(x509StoreReq.getId());
        }
        // Reached only after a timeout or an interrupt; the 30 s limit is passed as the message
        // parameter.
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.CERTIFICATE_NOT_PROCESSED,
                HttpStatus.GATEWAY_TIMEOUT.value(), STORE_TIMEOUT_SECONDS));
    }

    @Override
    public X509StoreReqResult validateCertResult(X509StoreReqResult x509StoreReqResult) {
        X509EStoreResult result = x509StoreReqResult.getResultEnum();
        // Success needs both the OK code and a certificate id, so callers can rely on getCertId()
        // being non-null in the returned result.
        if (result == X509EStoreResult.OK && x509StoreReqResult.getCertId() != null) {
            return x509StoreReqResult;
        }
        // An unknown code, or OK without a certificate, is the engine's fault.
        ServerExceptionCodes code = ServerExceptionCodes.UNKNOWN_EXCEPTION;
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        // Problems with the uploaded content map to 422 and a duplicate maps to 409; every other
        // code keeps the 500 default.
        if (result == X509EStoreResult.CORRUPTED) {
            code = ServerExceptionCodes.CERTIFICATE_CORRUPTED;
            status = HttpStatus.UNPROCESSABLE_ENTITY;
        } else if (result == X509EStoreResult.UNKNOWN_TYPE) {
            code = ServerExceptionCodes.CERTIFICATE_UNKNOWN_TYPE;
            status = HttpStatus.UNPROCESSABLE_ENTITY;
        } else if (result == X509EStoreResult.UNKNOWN_FORMAT) {
            code = ServerExceptionCodes.CERTIFICATE_UNKNOWN_FORMAT;
            status = HttpStatus.UNPROCESSABLE_ENTITY;
        } else if (result == X509EStoreResult.DUPLICIT_CERT) {
            code = ServerExceptionCodes.CERTIFICATE_DUPLICATE;
            status = HttpStatus.CONFLICT;
        }
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(code, status.value()));
    }

    @Override
    @Transactional
    public void deleteCertificateRestoringParents(Integer certId, Map<Integer, X509Certs> certsBeforeUpload) {
        // Compares every stored certificate except certId with its entry in the map and writes
        // back the old parent id where it changed: if cert 5 had parent 3 in the map and has 9
        // now, it gets 3 back. Certificates missing from the map are left as they are.
        x509CertsDao.getAll().forEach(cert -> {
            X509Certs before = certsBeforeUpload.get(cert.getId());
            if (!cert.getId().equals(certId) && before != null && !Objects.equals(before.getParentid(), cert.getParentid())) {
                cert.setParentid(before.getParentid());
                x509CertsDao.save(cert);
            }
        });
        // Runs after the restore, so deleteStored does not also unlink a certificate that was
        // moved back off certId.
        deleteStored(certId);
    }

    @Override
    public CertificateJson getCertificateValidated(Integer certId) {
        X509Certs cert = find(certId);
        // The private key is checked for presence before the certificate is parsed, so a
        // certificate without a key gets this 422 even if its data does not parse.
        if (cert.getPrivatekey() == null) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.CERTIFICATE_NO_PRIVATE_KEY,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), certId));
        }
        // keyMatches returns false instead of throwing on any security failure, so an unreadable
        // key or a key of the wrong algorithm also gives CERTIFICATE_KEY_MISMATCH.
        if (!keyMatches(parse(cert).getPublicKey(), cert.getPrivatekey())) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.CERTIFICATE_KEY_MISMATCH,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), certId));
        }
        return toJson(cert);
    }

    @Override
    public CertificateJson getCertificate(Integer certId) {
        return toJson(find(certId));
    }

    @Override
    public List<CertificateJson> getCertificates() {
        return x509CertsDao.getAll().stream().map(this::toJson).toList();
    }

    @Override
    @Transactional
    public void deleteCertificate(Integer certId) {
        // find throws the 404 for an unknown id before any row is changed.
        find(certId);
        deleteStored(certId);
    }

    @Override
    public CertificateJson getActiveCertificate() {
        // With no certificate selected for the web proxy the result is null, and an id that no
        // longer has a row also gives null instead of a 404.
        Integer certId = netWebProxyDao.getOne().getTlscertid();
        if (certId == null) {
            return null;
        }
        try {
            return toJson(x509CertsDao.get(certId));
        } catch (NoRecordException e) {
            return null;
        }
    }

    /**
     * Deletes the certificate after unlinking what refers to it: the certificates it issued and
     * the web server, which then uses a generated certificate.
     */
    private void deleteStored(Integer certId) {
        // Children and the proxy are unlinked before the delete, so no remaining row refers to the
        // removed id; the children stay stored as roots with a null parent.
        x509CertsDao.getAll().stream()
                .filter(cert -> certId.equals(cert.getParentid()))
                .forEach(cert -> {
                    cert.setParentid(null);
                    x509CertsDao.save(cert);
                });
        NetWebProxy netWebProxy = netWebProxyDao.getOne();
        if (certId.equals(netWebProxy.getTlscertid())) {
            netWebProxy.setTlscertid(null);
            netWebProxyDao.update(netWebProxy);
        }
        x509CertsDao.delete(certId);
        log.info("Certificate {} deleted", certId);
    }

    private X509Certs find(Integer certId) {
        try {
            return x509CertsDao.get(certId);
        } catch (NoRecordException e) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.CERTIFICATE_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value(), certId));
        }
    }

    private static X509Certificate parse(X509Certs cert) {
        try {
            // The X.509 CertificateFactory reads DER or PEM bytes; stored data that fails to parse
            // is reported as a 500 CERTIFICATE_CORRUPTED, not as a client error.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getData()));
        } catch (CertificateException e) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.CERTIFICATE_CORRUPTED,
                    HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
    }

    private CertificateJson toJson(X509Certs cert) {
        X509Certificate certificate = parse(cert);
        CertificateJson json = new CertificateJson();
        json.setId(cert.getId());
        json.setParentId(cert.getParentid());
        // RFC 2253 form, most specific part first, for example CN=host,O=Org.
        json.setSubject(certificate.getSubjectX500Principal().getName(X500Principal.RFC2253));
        json.setIssuer(certificate.getIssuerX500Principal().getName(X500Principal.RFC2253));
        // Serial number as upper-case hex without leading zeros, so 255 becomes FF.
        json.setSerialNumber(certificate.getSerialNumber().toString(16).toUpperCase());
        // Converted at UTC, so the dates do not depend on the server's time zone.
        json.setValidFrom(toUtc(certificate.getNotBefore()));
        json.setValidTo(toUtc(certificate.getNotAfter()));
        json.setHasPrivateKey(cert.getPrivatekey() != null);
        return json;
    }

    private static LocalDateTime toUtc(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
    }

    /**
     * A PKCS#8 key belongs to the public key when data signed with it verifies with the public key.
     */
    private static boolean keyMatches(PublicKey publicKey, byte[] privateKeyData) {
        try {
            // The key factory takes the certificate's key algorithm, so an EC private key under an
            // RSA certificate fails here and the check returns false.
            PrivateKey privateKey = KeyFactory.getInstance(publicKey.getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(privateKeyData));
            Signature signature = Signature.getInstance(signatureAlgorithm(publicKey.getAlgorithm()));
            signature.initSign(privateKey);
            signature.update(KEY_CHECK_DATA);
            // Verification succeeds only when the private key is the one paired with the
            // certificate's public key.
            byte[] signed = signature.sign();
            signature.initVerify(publicKey);
            signature.update(KEY_CHECK_DATA);
            return signature.verify(signed);
        } catch (GeneralSecurityException e) {
            // Only the exception message is logged, never the key bytes.
            log.warn("Private key check failed: {}", e.getMessage());
            return false;
        }
    }

    private static String signatureAlgorithm(String keyAlgorithm) {
        return switch (keyAlgorithm) {
            // For example, an RSA certificate is checked with SHA256withRSA; a name that falls to
            // the default and that no provider offers fails in Signature.getInstance, and the
            // check returns false.
            case "RSA" -> "SHA256withRSA";
            case "EC" -> "SHA256withECDSA";
            case "DSA" -> "SHA256withDSA";
            // EdDSA keys (Ed25519, Ed448, EdDSA) are named after their signature algorithm
            default -> keyAlgorithm;
        };
    }
}
