/*
 * Checks the licence endpoints under the global settings as the admin client. A licence file, an
 * unreadable key and a licence answer file are each uploaded and refused with their own status and
 * message key, while the computer id and the licence request can be read. Both tests reach the
 * server over HTTP through ServerTestBase's Client and share messageKey, which reads the error's
 * message key from the JSON body.
 */
package com.dortedex.aam.admin.jobs;

import static com.dortedex.aam.admin.jobs.CertificatesTest.postMultipart;
import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.dortedex.aam.admin.jobs.CertificatesTest.Part;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The licence requests name this machine (its serial, written by the engine stand-in);
 * licence files are stored and handed to the licence check (the engine stand-in), which refuses
 * every one; no licence is ever granted, so the licence gate stays closed.
 */
class LicenceTest extends ServerTestBase {

    /**
     * Base path shared by every request; each call appends its endpoint, e.g. SETTINGS +
     * "computerid".
     */
    private static final String SETTINGS = "/webapi/v1/globalSettings/";

    /**
     * Wraps the text, encoded as UTF-8, as a multipart part under the form field "file", so
     * postMultipart sends it as an uploaded file called name.
     */
    private static Part file(String name, String text) {
        return new Part("file", name, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * path() yields a missing node rather than null, so an absent key reads as an empty string and
     * the assertion fails with a message instead of a NullPointerException.
     */
    private static String messageKey(Answer answer) {
        return answer.json().path("error").path("messageKey").asText();
    }

    @Test
    void uploadedLicencesAreRefused() {
        Client admin = admin();
        Answer json = postMultipart(admin, SETTINGS + "license/upload",
                file("license.json", "{\"content\":{\"machineId\":\"g1-machine\",\"licenseStatus\":true}}"));
        // A well-formed licence is parsed but refused on its status: the 422 carries the status
        // key, and INVALID is the first entry of error.params.
        assertThat(json.status()).isEqualTo(422);
        assertThat(messageKey(json)).isEqualTo("axis.aam.license.status.invalid");
        assertThat(json.json().path("error").path("params").get(0).asText()).isEqualTo("INVALID");

        // Text that is not a licence at all gets the generic invalid key, distinct from the status
        // key above.
        Answer unreadable = postMultipart(admin, SETTINGS + "license/upload", file("license.key", "not a licence"));
        assertThat(unreadable.status()).isEqualTo(422);
        assertThat(messageKey(unreadable)).isEqualTo("axis.aam.license.invalid");

        // A licence answer file must answer a system description made here; none ever was.
        Answer alf = postMultipart(admin, SETTINGS + "license/uploadALF",
                file("license.alf", "{\"systemSummary\":{\"descriptionId\":\"g1-unknown\"},\"verification\":\"x\"}\nc2lnbg==\n"));
        // The answer here is 404, not 422: the file is read, but the descriptionId it names
        // matches no description.
        assertThat(alf.status()).isEqualTo(404);
        assertThat(messageKey(alf)).isEqualTo("axis.aam.license.description.not.found");
    }

    @Test
    void licenceRequestsNameThisMachine() {
        Client admin = admin();
        // Reads the lic_serial row through standInRow before asking for the computer id; the
        // checks below look only at the form of the ids, not at this serial.
        standInRow("select serial from lic_serial");
        Answer computerId = admin.get(SETTINGS + "computerid");
        assertThat(computerId.status()).isEqualTo(200);
        // Three base64 groups joined by semicolons, e.g. "abc=;def;ghi==".
        assertThat(computerId.json().path("data").path("computerId").asText()).matches("[A-Za-z0-9+/]+=*(;[A-Za-z0-9+/]+=*){2}");
        Answer request = admin.get(SETTINGS + "license/download");
        assertThat(request.status()).isEqualTo(200);
        // Ten hex digits, three hyphenated groups of four, then ten more, e.g.
        // "0123456789-abcd-ef01-2345-6789abcdef".
        assertThat(request.json().path("content").path("machineId").asText()).matches("\\p{XDigit}{10}(-\\p{XDigit}{4}){3}-\\p{XDigit}{10}");
        // The system description is made but cannot be signed: the system's key pair is not here.
        Answer adf = admin.get(SETTINGS + "license/downloadADF");
        assertThat(adf.status()).isEqualTo(500);
        assertThat(messageKey(adf)).isEqualTo("axis.aam.adf.generation");
        // Outside the licence gate's list.
        assertThat(admin.get(SETTINGS + "currentlicense/download").status()).isEqualTo(403);
    }
}
