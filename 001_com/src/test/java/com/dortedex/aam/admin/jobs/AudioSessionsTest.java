/*
 * Checks which answers the operational audio-session endpoints give under digest sign-in, using a
 * site API account set through the global settings endpoint. digest plays both sides of the
 * exchange: it reads realm and nonce from the 401 challenge, computes the qop=auth response with
 * MD5, and repeats the call with that Authorization header. Several tests switch the site API on
 * or off, so each leaves it enabled.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;

import java.net.http.HttpRequest;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

/**
 * The operational API's audio sessions sign the site API user in by digest and
 * then pass the licence check, so with no licence they answer 403 after a good sign-in (401 for a
 * wrong password, 404 while the site API is off); the test API's one-shot play sits behind the
 * licence check of /webapi as well.
 */
class AudioSessionsTest extends ServerTestBase {

    private static final String USER = "test-api";

    private static final String PASSWORD = "test-Secret!";

    @Test
    void audioSessionsAnswer403AfterDigestSignIn() {
        // Every path below needs the site API on and this account set; the PATCH answers 204.
        assertThat(siteApi(true)).isEqualTo(204);
        for (String call : new String[]{"GET /api/v1.0/audioSessions", "GET /api/v1.1/audioSessions/1",
                "POST /api/v1.1/audioSessions", "DELETE /api/v1.0/audioSessions/1", "POST /api/v1.1/audioSessions/oneshotPlayAudioFiles",
                "POST /api/v1.1/audioSessions/custom/test/playAudioFiles", "GET /api/v1.1/audioSessions/1/status"}) {
            // Each entry is "METHOD path", split at its single space.
            String[] parts = call.split(" ");
            assertThat(digest(parts[0], parts[1], PASSWORD)).as(call).isEqualTo(403);
        }
        // The same flow with a wrong password fails the digest check, giving 401 before any
        // licence check.
        assertThat(digest("GET", "/api/v1.1/audioSessions", "wrong")).isEqualTo(401);
        // A good sign-in clears the failed attempts of the address again.
        assertThat(digest("GET", "/api/v1.1/audioSessions", PASSWORD)).isEqualTo(403);
    }

    @Test
    void disabledSiteApiAnswers404() {
        assertThat(siteApi(false)).isEqualTo(204);
        assertThat(new Client().get("/api/v1.1/audioSessions").status()).isEqualTo(404);
        // Turns the site API back on, because the tests can run in any order and the others expect
        // it enabled.
        assertThat(siteApi(true)).isEqualTo(204);
    }

    @Test
    void testApiOneShotIsLicenceGated() {
        // Signed in as admin, the test API still answers 403, so its licence check applies
        // whatever the body holds.
        Answer answer = admin().post("/webapi/v1/testapi/audioSessions/oneshotPlayAudioFiles",
                Map.of("audioFiles", new int[]{1}, "targets", new int[]{1}, "categoryType", "MUSIC"));
        assertThat(answer.status()).isEqualTo(403);
    }

    private int siteApi(boolean enabled) {
        // The JSON is built by hand and sent as merge-patch, so only these three fields change.
        String body = String.format("{\"enabled\": %s, \"username\": \"%s\", \"password\": \"%s\"}", enabled, USER, PASSWORD);
        return admin().send("PATCH", "/webapi/v1/globalSettings/siteApi", "application/merge-patch+json",
                HttpRequest.BodyPublishers.ofString(body)).status();
    }

    /**
     * Calls the path as a digest client does: unsigned first, then signed with the nonce of the
     * challenge (qop auth).
     */
    private int digest(String method, String path, String password) {
        // A fresh Client without cookies, so only the digest header can sign it in; a 401 is
        // needed here for the challenge.
        Answer challenge = new Client().send(method, path, null, HttpRequest.BodyPublishers.noBody());
        assertThat(challenge.status()).isEqualTo(401);
        String header = challenge.response().headers().firstValue("WWW-Authenticate").orElseThrow();
        String realm = field(header, "realm");
        String nonce = field(header, "nonce");
        String cnonce = UUID.randomUUID().toString();
        // Digest with qop=auth: HA1 = MD5(user:realm:password), HA2 = MD5(method:uri), response =
        // MD5(HA1:nonce:nc:cnonce:qop:HA2). Every call reads a fresh challenge, so the nonce count
        // is always 00000001.
        String ha1 = DigestUtils.md5Hex(USER + ":" + realm + ":" + password);
        String response = DigestUtils.md5Hex(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + DigestUtils.md5Hex(method + ":" + path));
        String authorization = String.format("Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", qop=auth, nc=00000001, "
                + "cnonce=\"%s\", response=\"%s\"", USER, realm, nonce, path, cnonce, response);
        // The signed call goes to the same method and path that were hashed, because a changed uri
        // would break the response hash; even GET carries the "{}" body.
        return new Client().header("Authorization", authorization).send(method, path, "application/json",
                HttpRequest.BodyPublishers.ofString("{}")).status();
    }

    private static String field(String header, String name) {
        // Takes the first name="value" match; a missing field fails the test instead of returning
        // null.
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        assertThat(matcher.find()).isTrue();
        return matcher.group(1);
    }
}
