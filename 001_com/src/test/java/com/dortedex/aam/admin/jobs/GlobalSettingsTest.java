/*
 * Tests the global settings endpoints as a signed-in administrator, covering the parts that are
 * open without a licence and confirming that the others answer 403. Most checks write a value,
 * read it back and then put back a neutral value, because the server and its database are shared
 * with other test classes. The paging test inserts a library item straight into the table through
 * JdbcTemplate, so a setting can refer to a file that needs no upload. mergePatch sends bodies as
 * application/merge-patch+json, which the paging, visual profile and advanced network endpoints
 * take.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Global settings. Calendar, proxy, local time, paging, contact, visual profile and the
 * advanced network settings are open without a licence; the rest are not.
 */
class GlobalSettingsTest extends ServerTestBase {

    private static final String GS = "/webapi/v1/globalSettings/";

    @Autowired
    private JdbcTemplate jdbc;

    static Answer mergePatch(Client client, String path, String json) {
        return client.send("PATCH", path, "application/merge-patch+json", HttpRequest.BodyPublishers.ofString(json));
    }

    @Test
    void calendarProxyAndTime() {
        Client admin = admin();
        // The current calendar data is kept so it can be put back once the check is done.
        JsonNode before = admin.get(GS + "calendar").json().path("data");
        assertThat(admin.put(GS + "calendar", Map.of("startingDay", 7, "queueTimeout", 240)).status()).isEqualTo(204);
        assertThat(admin.get(GS + "calendar").json().path("data").path("queueTimeout").asInt()).isEqualTo(240);
        // Restores the saved calendar; its status is not checked.
        admin.put(GS + "calendar", before);

        assertThat(admin.put(GS + "proxy", Map.of("accessType", "MANUAL", "host", "proxy.test.example", "port", 3128)).status()).isEqualTo(204);
        // Only the members a request sends change.
        assertThat(admin.put(GS + "proxy", Map.of("port", 8080)).status()).isEqualTo(204);
        JsonNode proxy = admin.get(GS + "proxy").json().path("data");
        assertThat(proxy.path("host").asText()).isEqualTo("proxy.test.example");
        assertThat(proxy.path("port").asInt()).isEqualTo(8080);
        // "NONE" is not an accepted accessType, so the request is refused with 400.
        assertThat(admin.put(GS + "proxy", Map.of("accessType", "NONE")).status()).isEqualTo(400);
        // Leaves the proxy disabled for later tests.
        admin.put(GS + "proxy", Map.of("accessType", "DISABLE"));

        assertThat(admin.get(GS + "localDateTime").json().path("timeZone").asText()).isNotBlank();
    }

    @Test
    void pagingAnnouncements() {
        // an announcement file that the engine has already read
        Integer fileId = jdbc.queryForObject("insert into aam_library_item (libraryid, path, title, duration, result_type, result_id)"
                + " values (3, 'test_pre.wav', 'test pre', 2000, 0, 0) returning id", Integer.class);
        Client admin = admin();
        assertThat(mergePatch(admin, GS + "paging", "{\"preEnabled\":true,\"preFileId\":" + fileId + "}").status()).isEqualTo(204);
        Answer paging = admin.get(GS + "paging");
        assertThat(paging.json().path("preEnabled").asBoolean()).isTrue();
        assertThat(paging.json().path("preFileId").asInt()).isEqualTo(fileId);
        // The title comes from the inserted library item's row, not from the patch.
        assertThat(paging.json().path("preFileTitle").asText()).isEqualTo("test pre");
        mergePatch(admin, GS + "paging", "{\"preEnabled\":false}");
        assertThat(admin.get(GS + "paging").json().path("preEnabled").asBoolean()).isFalse();
    }

    @Test
    void contacts() {
        Client admin = admin();
        // The body is sent as a raw JSON string so that the nested system and content objects go
        // out exactly as written.
        assertThat(admin.put(GS + "contact", "{\"system\":{\"name\":\"test admin\",\"email\":\"sys@test.example\"},"
                + "\"content\":{\"name\":\"test editor\"}}").status()).isEqualTo(204);
        // A contact sent as null is removed; one left out stays. Reading needs no sign-in, writing does.
        assertThat(admin.put(GS + "contact", "{\"content\":null}").status()).isEqualTo(204);
        // A new Client carries no sign-in, so this read shows the contact is readable anonymously.
        JsonNode contacts = new Client().get(GS + "contact").json();
        assertThat(contacts.path("system").path("email").asText()).isEqualTo("sys@test.example");
        assertThat(contacts.path("content").isNull()).isTrue();
        // The same anonymous client is refused with 401 when it writes.
        assertThat(new Client().put(GS + "contact", "{\"content\":null}").status()).isEqualTo(401);
    }

    @Test
    void visualProfileAndAdvancedNetwork() {
        Client admin = admin();
        // A new visual profile is created so the patch can refer to an id that exists.
        long profile = admin.post("/webapi/v1/visualProfiles", Map.of("name", "test global")).json().path("id").asLong();
        assertThat(mergePatch(admin, GS + "visualProfile",
                "{\"paging\":{\"textStrobeEnabled\":true,\"visualProfileId\":" + profile + "}}").status()).isEqualTo(204);
        JsonNode paging = admin.get(GS + "visualProfile").json().path("paging");
        assertThat(paging.path("visualProfileId").asLong()).isEqualTo(profile);
        assertThat(paging.path("textStrobeEnabled").asBoolean()).isTrue();
        // An unknown visualProfileId is refused with 404.
        assertThat(mergePatch(admin, GS + "visualProfile", "{\"paging\":{\"visualProfileId\":987654}}").status()).isEqualTo(404);

        assertThat(mergePatch(admin, GS + "network/advanced",
                "{\"ptp\":{\"domain\":6},\"bonjour\":{\"bonjourEnabled\":true,\"instanceName\":\"test\"}}").status()).isEqualTo(204);
        JsonNode advanced = admin.get(GS + "network/advanced").json();
        assertThat(advanced.path("ptp").path("domain").asInt()).isEqualTo(6);
        // eventPort was not in the patch, yet it reads 319.
        assertThat(advanced.path("ptp").path("eventPort").asInt()).isEqualTo(319);
        assertThat(advanced.path("bonjour").path("instanceName").asText()).isEqualTo("test");
        // The same port for the event and general messages is refused with 400.
        assertThat(mergePatch(admin, GS + "network/advanced", "{\"ptp\":{\"eventPort\":400,\"generalPort\":400}}").status()).isEqualTo(400);
    }

    @Test
    void otherSettingsNeedALicence() {
        Client admin = admin();
        // .as(path) names the failing path in the assertion message.
        for (String path : new String[]{"audio", "libraries", "ptp", "displayProfile"}) {
            assertThat(admin.get(GS + path).status()).as(path).isEqualTo(403);
        }
        // The licence gate also refuses writes: an empty merge patch already gets 403.
        assertThat(mergePatch(admin, GS + "schedulingAndContent", "{}").status()).isEqualTo(403);
    }
}
