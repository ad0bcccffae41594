// Part of the engine stand-in (see EngineStandIn): stands in for the engine's certificate store,
// which answers the x509_store_req rows that CertificateServiceImpl (002_nn) writes on upload and
// waits for in waitForCertToProcess.
package com.dortedex.aam.stubs.engine;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Answers each x509_store_req row that has no x509_store_req_result yet. Both uploaded files are
 * read (PEM or DER certificates and chains, PEM or DER private keys in PKCS#8, PKCS#1 or SEC1 form,
 * encrypted ones with the request's password, PKCS#12 with the password). The leaf certificate
 * (the one the key belongs to, else the one that issued none of the others) is stored in x509_certs
 * with its key as PKCS#8 DER; its parentid points at a stored certificate that issued it, and
 * stored certificates without a parent that it issued get it as their parent. The result row
 * carries an X509EStoreResult code: 0 OK (with cert_id), 1 corrupted or wrong password, 2 no
 * certificate, 3 unknown format, 4 the same certificate already stored. The request row itself is
 * left to the server, which deletes it after the wait.
 */
final class CertificateStore implements EngineStandIn.Task {

    static final int OK = 0;

    static final int CORRUPTED = 1;

    static final int NO_CERTIFICATE = 2;

    static final int UNKNOWN_FORMAT = 3;

    static final int DUPLICATE = 4;

    private static final byte[] KEY_CHECK_DATA = "engine key check".getBytes(StandardCharsets.US_ASCII);

    @Override
    public void runOnce(Db db) throws Exception {
        for (Map<String, Object> request : db.rows("select r.id, r.filename, r.data, r.keyfilename, r.keydata, r.password"
                + " from x509_store_req r where not exists (select 1 from x509_store_req_result x where x.req_id = r.id)"
                + " order by r.id")) {
            int reqId = ((Number) request.get("id")).intValue();
            Upload upload = new Upload((String) request.get("password"));
            upload.read((byte[]) request.get("data"));
            if (request.get("keydata") != null) {
                upload.read((byte[]) request.get("keydata"));
            }
            Integer certId = null;
            int result = upload.problem();
            if (result == OK) {
                Object stored = db.value("select id from x509_certs where data = ?", (Object) upload.leaf.getEncoded());
                if (stored != null) {
                    result = DUPLICATE;
                } else {
                    certId = store(db, upload.leaf, upload.leafKey);
                }
            }
            db.change("x509_store_req_result", Db.INSERT, "insert into x509_store_req_result as x (req_id, result, cert_id)"
                    + " values (?, ?, ?) returning x.id, row_to_json(x)::text as j", reqId, result, certId);
            db.commit();
            EngineStandIn.log("certificate request %d (%s%s): result %d%s", reqId, request.get("filename"),
                    request.get("keyfilename") == null ? "" : ", " + request.get("keyfilename"), result,
                    certId == null ? "" : ", stored as certificate " + certId);
        }
    }

    /**
     * Inserts the certificate and links it with its stored issuer and the stored certificates it
     * issued.
     */
    private static int store(Db db, X509Certificate leaf, PrivateKeyInfo key) throws Exception {
        List<Map<String, Object>> stored = db.rows("select id, parentid, data from x509_certs order by id");
        Integer parentId = null;
        if (!selfSigned(leaf)) {
            for (Map<String, Object> row : stored) {
                X509Certificate candidate = parse((byte[]) row.get("data"));
                if (candidate != null && issued(candidate, leaf)) {
                    parentId = ((Number) row.get("id")).intValue();
                    break;
                }
            }
        }
        int id = db.change("x509_certs", Db.INSERT, "insert into x509_certs as c (parentid, data, privatekey) values (?, ?, ?)"
                + " returning c.id, row_to_json(c)::text as j", parentId, leaf.getEncoded(), key == null ? null : key.getEncoded()).getFirst();
        for (Map<String, Object> row : stored) {
            X509Certificate child = parse((byte[]) row.get("data"));
            if (row.get("parentid") == null && child != null && !selfSigned(child) && issued(leaf, child)) {
                db.change("x509_certs", Db.UPDATE, "update x509_certs c set parentid = ? where c.id = ?"
                        + " returning c.id, row_to_json(c)::text as j", id, row.get("id"));
            }
        }
        return id;
    }

    private static X509Certificate parse(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean selfSigned(X509Certificate cert) {
        return issued(cert, cert);
    }

    /**
     * The issuer's subject names the certificate's issuer and its key verifies the signature.
     */
    private static boolean issued(X509Certificate issuer, X509Certificate cert) {
        if (!issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * What the uploaded files hold: certificates in file order, private keys, and the worst problem
     * met while reading them.
     */
    private static final class Upload {

        private final char[] password;

        private final List<X509Certificate> certs = new ArrayList<>();

        private final List<PrivateKeyInfo> keys = new ArrayList<>();

        private boolean unknownFormat;

        private boolean corrupted;

        /**
         * The certificate of a PKCS#12 key entry, with that key.
         */
        private X509Certificate leaf;

        private PrivateKeyInfo leafKey;

        Upload(String password) {
            this.password = password == null ? null : password.toCharArray();
        }

        void read(byte[] data) {
            if (data == null || data.length == 0) {
                unknownFormat = true;
                return;
            }
            String text = new String(data, StandardCharsets.ISO_8859_1);
            if (text.contains("-----BEGIN ")) {
                readPem(text);
            } else {
                readDer(data);
            }
        }

        /**
         * Picks the leaf and reports the result code for what was read.
         */
        int problem() {
            if (unknownFormat) {
                return UNKNOWN_FORMAT;
            }
            if (corrupted) {
                return CORRUPTED;
            }
            if (certs.isEmpty()) {
                return NO_CERTIFICATE;
            }
            if (leaf == null) {
                for (PrivateKeyInfo key : keys) {
                    for (X509Certificate cert : certs) {
                        if (leaf == null && matches(cert, key)) {
                            leaf = cert;
                            leafKey = key;
                        }
                    }
                }
            }
            if (leaf == null) {
                // Without a matching key the server's own check reports the mismatch.
                leaf = certs.stream().filter(cert -> certs.stream().noneMatch(other -> other != cert
                        && other.getIssuerX500Principal().equals(cert.getSubjectX500Principal()))).findFirst().orElse(certs.getFirst());
                leafKey = keys.isEmpty() ? null : keys.getFirst();
            }
            return OK;
        }

        private void readPem(String text) {
            int found = 0;
            try (PEMParser parser = new PEMParser(new StringReader(text))) {
                while (true) {
                    Object object;
                    try {
                        object = parser.readObject();
                    } catch (IOException e) {
                        if (String.valueOf(e.getMessage()).startsWith("unrecognised object")) {
                            found++;
                            continue;
                        }
                        corrupted = true;
                        return;
                    }
                    if (object == null) {
                        break;
                    }
                    found++;
                    if (object instanceof X509CertificateHolder holder) {
                        addCertificate(holder.getEncoded());
                    } else if (object instanceof PEMKeyPair pair) {
                        keys.add(pair.getPrivateKeyInfo());
                    } else if (object instanceof PrivateKeyInfo info) {
                        keys.add(info);
                    } else if (object instanceof PKCS8EncryptedPrivateKeyInfo encrypted) {
                        decrypt(encrypted);
                    } else if (object instanceof PEMEncryptedKeyPair encrypted) {
                        decrypt(encrypted);
                    }
                }
            } catch (IOException e) {
                corrupted = true;
                return;
            }
            if (found == 0) {
                unknownFormat = true;
            }
        }

        private void readDer(byte[] data) {
            ASN1Primitive primitive;
            try {
                primitive = ASN1Primitive.fromByteArray(data);
            } catch (Exception e) {
                unknownFormat = true;
                return;
            }
            if (!(primitive instanceof ASN1Sequence)) {
                unknownFormat = true;
                return;
            }
            if (parses(() -> Certificate.getInstance(primitive))) {
                addCertificate(data);
            } else if (parses(() -> Pfx.getInstance(primitive))) {
                readPkcs12(data);
            } else if (parses(() -> EncryptedPrivateKeyInfo.getInstance(primitive))) {
                decrypt(new PKCS8EncryptedPrivateKeyInfo(EncryptedPrivateKeyInfo.getInstance(primitive)));
            } else if (parses(() -> PrivateKeyInfo.getInstance(primitive))) {
                keys.add(PrivateKeyInfo.getInstance(primitive));
            } else if (parses(() -> RSAPrivateKey.getInstance(primitive))) {
                keys.add(wrap(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                        RSAPrivateKey.getInstance(primitive)));
            } else if (parses(() -> ECPrivateKey.getInstance(primitive).getParametersObject().toASN1Primitive())) {
                ECPrivateKey ecKey = ECPrivateKey.getInstance(primitive);
                keys.add(wrap(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, ecKey.getParametersObject()), ecKey));
            } else {
                unknownFormat = true;
            }
        }

        private void readPkcs12(byte[] data) {
            char[] secret = password == null ? new char[0] : password;
            try {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(new ByteArrayInputStream(data), secret);
                for (String alias : Collections.list(store.aliases())) {
                    if (store.isKeyEntry(alias)) {
                        Key key = store.getKey(alias, secret);
                        java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
                        if (key instanceof PrivateKey && chain != null && chain.length > 0) {
                            PrivateKeyInfo info = PrivateKeyInfo.getInstance(key.getEncoded());
                            keys.add(info);
                            for (java.security.cert.Certificate cert : chain) {
                                addCertificate(cert.getEncoded());
                            }
                            if (leaf == null) {
                                leaf = parse(chain[0].getEncoded());
                                leafKey = info;
                            }
                        }
                    } else if (store.isCertificateEntry(alias)) {
                        addCertificate(store.getCertificate(alias).getEncoded());
                    }
                }
            } catch (Exception e) {
                // wrong or missing password, or a damaged file
                corrupted = true;
            }
        }

        private void decrypt(PKCS8EncryptedPrivateKeyInfo encrypted) {
            if (password == null) {
                corrupted = true;
                return;
            }
            try {
                keys.add(encrypted.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password)));
            } catch (Exception e) {
                corrupted = true;
            }
        }

        private void decrypt(PEMEncryptedKeyPair encrypted) {
            if (password == null) {
                corrupted = true;
                return;
            }
            try {
                keys.add(encrypted.decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider("BC").build(password)).getPrivateKeyInfo());
            } catch (Exception e) {
                corrupted = true;
            }
        }

        private void addCertificate(byte[] der) {
            X509Certificate cert = parse(der);
            if (cert == null) {
                corrupted = true;
            } else if (certs.stream().noneMatch(known -> Arrays.equals(known.getSignature(), cert.getSignature()))) {
                certs.add(cert);
            }
        }

        private static PrivateKeyInfo wrap(AlgorithmIdentifier algorithm, ASN1Object key) {
            try {
                return new PrivateKeyInfo(algorithm, key);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        private static boolean parses(Runnable attempt) {
            try {
                attempt.run();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * The key belongs to the certificate when data signed with it verifies with the
         * certificate's public key.
         */
        private static boolean matches(X509Certificate cert, PrivateKeyInfo keyInfo) {
            try {
                JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
                PrivateKey key = converter.getPrivateKey(keyInfo);
                PublicKey publicKey = converter.getPublicKey(SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()));
                String algorithm = switch (key.getAlgorithm()) {
                    case "RSA" -> "SHA256withRSA";
                    case "EC", "ECDSA" -> "SHA256withECDSA";
                    case "DSA" -> "SHA256withDSA";
                    default -> key.getAlgorithm();
                };
                Signature signature = Signature.getInstance(algorithm, "BC");
                signature.initSign(key);
                signature.update(KEY_CHECK_DATA);
                byte[] signed = signature.sign();
                signature.initVerify(publicKey);
                signature.update(KEY_CHECK_DATA);
                return signature.verify(signed);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
