/*
 * Reads the site list, which the licence gate lets through, and checks that every other site,
 * volume and opening-hours path answers 403 for the admin. Site 1 is expected to be listed first,
 * enabled and unmuted, and a client without a token gets 401. The opening-hours test makes its own
 * physical zone through ZonesTest.create and deletes it afterwards.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Sites, site volumes and opening hours. Only the site list is on the licence
 * gate's granted list; without a licence every other path answers 403.
 */
class SitesTest extends ServerTestBase {

    @Test
    void listSites() {
        Answer answer = admin().get("/webapi/v1/sites");
        assertThat(answer.status()).isEqualTo(200);
        JsonNode site = answer.json().path("data").path(0);
        assertThat(site.path("id").asInt()).isEqualTo(1);
        // enabled and muted come back as the strings TRUE and FALSE, not JSON booleans, hence
        // asText.
        assertThat(site.path("enabled").asText()).isEqualTo("TRUE");
        assertThat(site.path("muted").asText()).isEqualTo("FALSE");
        // A new Client has no token, so even the granted path answers 401.
        assertThat(new Client().get("/webapi/v1/sites").status()).isEqualTo(401);
    }

    @Test
    void siteChangesAndVolumesNeedALicence() {
        Client client = admin();
        assertThat(client.put("/webapi/v1/sites/1", Map.of("name", "Test Site")).status()).isEqualTo(403);
        assertThat(client.get("/webapi/v1/sites/1/volumes").status()).isEqualTo(403);
        assertThat(client.put("/webapi/v1/sites/1/volumes/MUSIC", Map.of("gainOffset", -3)).status()).isEqualTo(403);
        assertThat(client.put("/webapi/v1/sites/1/volumes/MUSIC/reset", Map.of("recursive", false)).status()).isEqualTo(403);
        // Both values of the recursive flag are refused the same way.
        assertThat(client.put("/webapi/v1/sites/1/volumes/PAGING/reset", Map.of("recursive", true)).status()).isEqualTo(403);
        // The site list is open, so it can show that the refused PUT left the name unchanged.
        assertThat(client.get("/webapi/v1/sites").json().path("data").path(0).path("name").asText()).isNotEqualTo("Test Site");
    }

    @Test
    void openingHoursNeedALicence() {
        Client client = admin();
        int zone = ZonesTest.create(client, "PHYSICAL", Map.of("name", "Test Opening Hours"));
        assertThat(client.get("/webapi/v1/openingHours/site").status()).isEqualTo(403);
        // The 403 is expected even with an empty body.
        assertThat(client.put("/webapi/v1/openingHours/site", Map.of()).status()).isEqualTo(403);
        assertThat(client.get("/webapi/v1/openingHours/zones/" + zone).status()).isEqualTo(403);
        assertThat(client.put("/webapi/v1/openingHours/zones/" + zone, Map.of()).status()).isEqualTo(403);
        assertThat(client.delete("/webapi/v1/openingHours/zones/" + zone).status()).isEqualTo(403);
        // Zone calls are not gated: the delete answers 204 and leaves no zone behind.
        assertThat(client.delete("/webapi/v1/zones/" + zone).status()).isEqualTo(204);
    }
}
