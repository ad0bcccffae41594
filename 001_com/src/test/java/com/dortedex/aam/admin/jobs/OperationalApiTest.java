/*
 * Tests the operational API under /api as driven by the site API settings. Helpers patch the
 * settings with a merge-patch body and send requests as a digest client does: unsigned first, then
 * signed with the challenge's nonce. Tests enable the API with a chosen password and check the
 * status codes: 403 from the licence gate once digest passes, and 401 without credentials, with a
 * wrong password or as the user admin. Disabled, the API answers 404, and the settings' own
 * validation gives its own codes. One test reads the settings from several threads while saves run
 * and checks that each save completes and takes effect.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;

import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The site API settings enable the operational API (/api) and set its
 * digest user; /api requests then pass digest authentication and meet the licence gate, which
 * without a licence answers 403 (401 without or with wrong credentials, 404 while the API is off).
 */
class OperationalApiTest extends ServerTestBase {

    /**
     * Target of every settings patch; a GET on the same path reads the settings back.
     */
    private static final String SITE_API = "/webapi/v1/globalSettings/siteApi";

    /**
     * The digest login the tests set; enabledSiteApi always writes it together with a password.
     */
    private static final String USER = "test-siteapi";

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Matches key="value" pairs in a WWW-Authenticate header; unquoted values are not captured.
     */
    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /**
     * The merge-patch media type means only the members in the body change.
     */
    private static Answer patchSiteApi(Client admin, String body) {
        return admin.send("PATCH", SITE_API, "application/merge-patch+json", HttpRequest.BodyPublishers.ofString(body));
    }

    /**
     * Sets enabled, username and password in one patch and requires 204. It returns the same admin
     * client for later patches and reads.
     */
    private Client enabledSiteApi(String password) {
        Client admin = admin();
        assertThat(patchSiteApi(admin, "{\"enabled\":true,\"username\":\"" + USER + "\",\"password\":\"" + password + "\"}").status())
                .isEqualTo(204);
        return admin;
    }

    /**
     * Sends the request as a digest client does: unsigned first, then signed with the challenge's
     * nonce (RFC 2617, qop auth). Without a challenge the first answer is returned.
     */
    private Answer digest(String method, String path, String body, String user, String password) {
        // Without a WWW-Authenticate header, as with the 404 of a disabled API, this first answer
        // is the result.
        Answer challenge = new Client().json(method, path, body);
        String header = challenge.response().headers().firstValue("WWW-Authenticate").orElse(null);
        if (header == null) {
            return challenge;
        }
        Map<String, String> params = new HashMap<>();
        for (Matcher matcher = PARAM.matcher(header); matcher.find(); ) {
            params.put(matcher.group(1), matcher.group(2));
        }
        String nonce = params.get("nonce");
        // HA1 = MD5(user:realm:password), and the response is
        // MD5(HA1:nonce:00000001:cnonce:auth:HA2) with HA2 = MD5(method:path). nc and cnonce can
        // stay fixed because every call fetches a fresh challenge.
        String ha1 = md5(user + ":" + params.get("realm") + ":" + password);
        // HA2 hashes the path as sent, so it must equal the uri field of the header built below.
        String response = md5(ha1 + ":" + nonce + ":00000001:c0ffee:auth:" + md5(method + ":" + path));
        return new Client().header("Authorization", "Digest username=\"" + user + "\", realm=\"" + params.get("realm")
                + "\", nonce=\"" + nonce + "\", uri=\"" + path + "\", qop=auth, nc=00000001, cnonce=\"c0ffee\", response=\""
                + response + "\"").json(method, path, body);
    }

    private static String md5(String text) {
        try {
            // HexFormat writes two lowercase hex digits per byte, 32 for an MD5 hash.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Follows one digest user through a password change, validation errors and disabling; the
     * settings show the login but never return the password.
     */
    @Test
    void siteApiSettingsSetTheDigestUser() {
        Client admin = enabledSiteApi("first");
        Answer settings = admin.get(SITE_API);
        assertThat(settings.json().path("data").path("enabled").asBoolean()).isTrue();
        assertThat(settings.json().path("data").path("username").asText()).isEqualTo(USER);
        assertThat(settings.json().path("data").has("password")).isFalse();
        assertThat(digest("GET", "/api/v1.1/targets", "", USER, "first").status()).isEqualTo(403);

        // A new password alone keeps the login and replaces the digest hash.
        assertThat(patchSiteApi(admin, "{\"password\":\"second\"}").status()).isEqualTo(204);
        // The old password now fails digest with 401, while the new one passes and meets the
        // gate's 403.
        assertThat(digest("GET", "/api/v1.1/targets", "", USER, "first").status()).isEqualTo(401);
        assertThat(digest("GET", "/api/v1.1/targets", "", USER, "second").status()).isEqualTo(403);

        // The username without a password answers 422; the login admin with a password answers
        // 409.
        assertThat(patchSiteApi(admin, "{\"username\":\"" + USER + "\"}").status()).isEqualTo(422);
        assertThat(patchSiteApi(admin, "{\"username\":\"admin\",\"password\":\"x\"}").status()).isEqualTo(409);

        assertThat(patchSiteApi(admin, "{\"enabled\":false}").status()).isEqualTo(204);
        // Disabled, the API answers 404 even to valid credentials, and digest returns that answer
        // because it carries no challenge.
        assertThat(digest("GET", "/api/v1.1/targets", "", USER, "second").status()).isEqualTo(404);
        assertThat(admin.get(SITE_API).json().path("data").path("enabled").asBoolean()).isFalse();
    }

    /**
     * Deletes every site-owned user so no login is stored; a password-only patch must then fail
     * with 400 naming username and create no site user.
     */
    @Test
    void theFirstSiteApiUserNeedsALogin() {
        List<Integer> users = jdbc.queryForList("select id from sec_users where owner_type = ?", Integer.class,
                SecEUserOwnerType.SITE.getCode());
        // Within each user, the digest hash and role map rows keyed by the user id go before the
        // user row itself.
        for (Integer user : users) {
            jdbc.update("delete from sec_users_digest_hash where userid = ?", user);
            jdbc.update("delete from sec_role_maps where srcid = ? and roleid in (select id from sec_roles where name = 'Operational API')", user);
            jdbc.update("delete from sec_users where id = ?", user);
        }
        Client admin = admin();
        Answer noLogin = patchSiteApi(admin, "{\"password\":\"first\"}");
        assertThat(noLogin.status()).isEqualTo(400);
        assertThat(noLogin.text()).contains("username");
        assertThat(jdbc.queryForObject("select count(*) from sec_users where owner_type = ?", Integer.class,
                SecEUserOwnerType.SITE.getCode())).isZero();
    }

    /**
     * For both API versions, listing, reading and patching targets all pass digest and stop at the
     * gate. The PATCH is signed over its own method, so its HA2 differs from the GET's.
     */
    @Test
    void targetsPassDigestThenMeetTheLicenceGate() {
        enabledSiteApi("targets");
        for (String version : new String[]{"v1.0", "v1.1"}) {
            String path = "/api/" + version + "/targets";
            assertThat(digest("GET", path, "", USER, "targets").status()).isEqualTo(403);
            assertThat(digest("GET", path + "/1", "", USER, "targets").status()).isEqualTo(403);
            assertThat(digest("PATCH", path + "/1", "{\"enabled\":false}", USER, "targets").status()).isEqualTo(403);
        }
        // Without credentials the answer is 401 with a Digest challenge; a wrong password, or the
        // user admin with password admin, also gets 401.
        Answer anonymous = new Client().get("/api/v1.1/targets");
        assertThat(anonymous.status()).isEqualTo(401);
        assertThat(anonymous.response().headers().firstValue("WWW-Authenticate").orElse("")).startsWith("Digest ");
        assertThat(digest("GET", "/api/v1.1/targets", "", USER, "wrong").status()).isEqualTo(401);
        assertThat(digest("GET", "/api/v1.1/targets", "", "admin", "admin").status()).isEqualTo(401);
    }

    /**
     * Every volume controller operation, the POST actions included, meets the gate once signed; an
     * unsigned read gets 401.
     */
    @Test
    void volumeControllersMeetTheLicenceGate() {
        enabledSiteApi("volumes");
        String path = "/api/v1.1/volumeControllers";
        assertThat(digest("GET", path, "", USER, "volumes").status()).isEqualTo(403);
        assertThat(digest("GET", path + "/1", "", USER, "volumes").status()).isEqualTo(403);
        assertThat(digest("PATCH", path + "/1", "{\"muted\":true}", USER, "volumes").status()).isEqualTo(403);
        assertThat(digest("POST", path + "/1/offsetVolume", "{\"volumeOffset\":1}", USER, "volumes").status()).isEqualTo(403);
        assertThat(digest("POST", path + "/1/toggleMute", "", USER, "volumes").status()).isEqualTo(403);
        assertThat(new Client().get(path).status()).isEqualTo(401);
    }

    @Test
    void visualProfilesMeetTheLicenceGate() {
        enabledSiteApi("profiles");
        assertThat(digest("GET", "/api/v1.1/visualProfiles", "", USER, "profiles").status()).isEqualTo(403);
        assertThat(digest("GET", "/api/v1.1/visualProfiles/1", "", USER, "profiles").status()).isEqualTo(403);
        assertThat(new Client().get("/api/v1.1/visualProfiles").status()).isEqualTo(401);
    }

    /**
     * serverInfo lies outside the versioned paths but follows the same rules. It also appears in
     * the OpAPI v1.1 OpenAPI document, fetched without credentials.
     */
    @Test
    void serverInfoMeetsTheLicenceGateAndIsDocumented() {
        Client admin = enabledSiteApi("info");
        assertThat(digest("GET", "/api/serverInfo", "", USER, "info").status()).isEqualTo(403);
        assertThat(digest("GET", "/api/serverInfo", "", USER, "wrong").status()).isEqualTo(401);
        assertThat(new Client().get("/v3/api-docs/OpAPI%20v1.1").json().path("paths").has("/api/serverInfo")).isTrue();
        assertThat(patchSiteApi(admin, "{\"enabled\":false}").status()).isEqualTo(204);
        assertThat(digest("GET", "/api/serverInfo", "", USER, "info").status()).isEqualTo(404);
    }

    /**
     * Four extra admin clients read the settings in a loop while the main thread saves with a
     * password, alternating enabled four times; each save must return 204 and its value must read
     * back afterwards.
     */
    @Test
    void siteApiSaveHoldsWhileOthersReadTheSite() throws Exception {
        Client admin = enabledSiteApi("race");
        List<Client> readers = IntStream.range(0, 4).mapToObj(i -> admin()).toList();
        ExecutorService pool = Executors.newFixedThreadPool(readers.size());
        try {
            for (boolean enabled : new boolean[]{false, true, false, true}) {
                // A new flag each round stops that round's readers once the save returns.
                // read.get() waits for them and rethrows any reader failure.
                AtomicBoolean saved = new AtomicBoolean();
                List<Future<?>> reads = readers.stream().<Future<?>>map(reader -> pool.submit(() -> {
                    while (!saved.get()) {
                        reader.get(SITE_API);
                    }
                })).toList();
                // The password's hash keeps the save's transaction open while the others read.
                assertThat(patchSiteApi(admin, "{\"enabled\":" + enabled + ",\"password\":\"race\"}").status()).isEqualTo(204);
                saved.set(true);
                for (Future<?> read : reads) {
                    read.get();
                }
                assertThat(admin.get(SITE_API).json().path("data").path("enabled").asBoolean()).isEqualTo(enabled);
            }
        } finally {
            // shutdownNow interrupts readers still looping if an assertion fails before their flag
            // is set.
            pool.shutdownNow();
        }
    }
}
