/*
 * Tests the certificate endpoints over HTTP as a signed-in administrator. keytool makes a new
 * self-signed PKCS#12 store, pemFiles turns it into a PEM certificate and a PEM key, and
 * postMultipart sends them in a multipart body it builds by hand. One test takes a certificate
 * through upload, a duplicate refusal, activation through the web access settings and deletion.
 * The other checks that mismatched, keyless, wrongly protected or wrongly typed uploads are
 * refused and leave no listed certificate. Each test builds its CN from System.nanoTime, so a
 * certificate left by an earlier run cannot satisfy or spoil the subject checks.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Certificates uploaded, stored by the engine (stand-in), listed, made active and deleted.
 * The certificates are self-signed ones that keytool makes at run time.
 */
class CertificatesTest extends ServerTestBase {

    /**
     * Both tests post here; the certificate-only upload appends a query parameter to it.
     */
    private static final String UPLOAD = "/webapi/v1/certificates/upload";

    @TempDir
    static Path dir;

    /**
     * A part of a multipart/form-data body; a null file name makes it a plain field.
     */
    record Part(String name, String fileName, byte[] data) {
    }

    /**
     * The body is written part by part: a boundary line, a Content-Disposition header (plus
     * filename and Content-Type for files), a blank line, the raw bytes and a CRLF, then the
     * closing delimiter. Parts go out in the order given, which the duplicate upload uses to send
     * the key file first. The random UUID boundary is unlikely to appear inside PEM or PKCS#12
     * bytes.
     */
    static Answer postMultipart(Client client, String path, Part... parts) {
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Part part : parts) {
            // A null fileName drops both the filename attribute and the Content-Type line, so the
            // server sees a plain form field such as "password".
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name() + "\""
                    + (part.fileName() == null ? "" : "; filename=\"" + part.fileName() + "\"\r\nContent-Type: application/octet-stream")
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.writeBytes(part.data());
            body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The trailing "--" marks the last boundary; without it the body is an unterminated
        // multipart stream.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return client.send("POST", path, "multipart/form-data; boundary=" + boundary,
                HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
    }

    /**
     * A PKCS#12 file (password "changeit") with a new self-signed RSA certificate, made by keytool.
     */
    private static Path keytool(String cn) throws Exception {
        // The store file is named after the CN, so callers must pass a CN that no earlier call in
        // this class used.
        Path store = dir.resolve(cn + ".p12");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "c", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + cn,
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // All output is drained first, with stderr merged into it, so keytool cannot stall on a
        // full pipe before waitFor returns; the text itself is thrown away.
        process.getInputStream().readAllBytes();
        // A failed keytool run fails the test here instead of surfacing later as an unreadable
        // store.
        assertThat(process.waitFor()).isZero();
        return store;
    }

    /**
     * The certificate (PEM) and the private key (PKCS#8 PEM) of a keytool store, as the two files of
     * an upload.
     */
    private static Part[] pemFiles(Path store) throws Exception {
        // The password and the alias "c" must match what keytool was given.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return new Part[]{
                new Part("files", "server.crt", pem("CERTIFICATE", keyStore.getCertificate("c").getEncoded())),
                new Part("files", "server.key", pem("PRIVATE KEY", keyStore.getKey("c", "changeit".toCharArray()).getEncoded()))};
    }

    /**
     * The DER bytes are Base64 encoded in 64-character lines joined by "\n" and wrapped in
     * BEGIN/END lines of the given type. For example, 96 DER bytes become 128 characters, which is
     * two full lines.
     */
    private static byte[] pem(String type, byte[] der) {
        return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Collects the "subject" member of every certificate in the listing, so tests can check
     * whether a CN is present.
     */
    private List<String> subjects(Client client) {
        return list(client.get("/webapi/v1/certificates").json()).stream().map(c -> c.path("subject").asText()).toList();
    }

    @Test
    void uploadListActivateAndDelete() throws Exception {
        Client admin = admin();
        // The nanoTime suffix keeps this CN unused, so the 409 duplicate check below can only
        // match this run's upload.
        String cn = "test-cert-" + System.nanoTime();
        Part[] files = pemFiles(keytool(cn));

        // The answer carries the stored certificate's id, which the activation and deletion steps
        // below use.
        Answer uploaded = postMultipart(admin, UPLOAD, files);
        assertThat(uploaded.status()).isEqualTo(200);
        assertThat(uploaded.json().path("subject").asText()).isEqualTo("CN=" + cn);
        assertThat(uploaded.json().path("hasPrivateKey").asBoolean()).isTrue();
        int id = uploaded.json().path("id").asInt();
        assertThat(subjects(admin)).contains("CN=" + cn);
        // The engine finds the same certificate already stored (the key file may come first).
        assertThat(postMultipart(admin, UPLOAD, files[1], files[0]).json().path("error").path("code").asInt()).isEqualTo(409);

        // The web server's certificate is chosen in the web access settings.
        assertThat(admin.put("/webapi/v1/network/webAccess", Map.of("tlsCertId", id, "dirtyFields", List.of("tlsCertId"))).status())
                .isEqualTo(204);
        // The active certificate is the one just chosen through the settings.
        assertThat(admin.get("/webapi/v1/certificates/active").json().path("id").asInt()).isEqualTo(id);

        // Deleting the active certificate also leaves no active one, which the next request shows
        // as JSON null.
        assertThat(admin.delete("/webapi/v1/certificates/" + id).status()).isEqualTo(204);
        assertThat(admin.get("/webapi/v1/certificates/active").json()).isNull();
        assertThat(subjects(admin)).doesNotContain("CN=" + cn);
        // A second delete of the same id reports that the certificate is not found, not a success.
        assertThat(admin.delete("/webapi/v1/certificates/" + id).json().path("error").path("messageKey").asText())
                .isEqualTo("certificate.not.found");
    }

    @Test
    void refusedUploadsKeepNothing() throws Exception {
        Client admin = admin();
        String cn = "test-refused-" + System.nanoTime();
        Path store = keytool(cn);
        Part[] files = pemFiles(store);
        // A second keytool run makes a different RSA key pair, so pairing files[0] with
        // otherFiles[1] gives a certificate and a key that do not belong together.
        Part[] otherFiles = pemFiles(keytool(cn + "-other"));

        Answer mismatch = postMultipart(admin, UPLOAD, files[0], otherFiles[1]);
        assertThat(mismatch.status()).isEqualTo(422);
        assertThat(mismatch.json().path("error").path("messageKey").asText()).isEqualTo("certificate.key.mismatch");
        // The certificate alone, with the key check left on, is refused for having no private key;
        // only the message key is checked here.
        Answer noKey = postMultipart(admin, UPLOAD, files[0]);
        assertThat(noKey.json().path("error").path("messageKey").asText()).isEqualTo("certificate.no.private.key");
        // Neither refused upload left a certificate behind.
        assertThat(subjects(admin)).doesNotContain("CN=" + cn);

        // The whole PKCS#12 store goes up as one file, with a plain "password" field that does not
        // open it.
        Answer wrongPassword = postMultipart(admin, UPLOAD, new Part("files", "server.p12", Files.readAllBytes(store)),
                new Part("password", null, "wrong".getBytes(StandardCharsets.UTF_8)));
        assertThat(wrongPassword.status()).isEqualTo(422);
        assertThat(wrongPassword.json().path("error").path("messageKey").asText()).isEqualTo("certificate.corrupted");
        // A .txt name is refused with 415 even though the content is a valid PEM certificate.
        assertThat(postMultipart(admin, UPLOAD, new Part("files", "server.txt", files[0].data())).status()).isEqualTo(415);

        // Without the key check the certificate alone is kept.
        Answer certOnly = postMultipart(admin, UPLOAD + "?validatePrivateKey=false", files[0]);
        assertThat(certOnly.status()).isEqualTo(200);
        assertThat(certOnly.json().path("hasPrivateKey").asBoolean()).isFalse();
        // The certificate is deleted so it is not left in the listing.
        assertThat(admin.delete("/webapi/v1/certificates/" + certOnly.json().path("id").asInt()).status()).isEqualTo(204);
    }
}
