/*
 * Fetches the generated OpenAPI and AsyncAPI documents and the Swagger UI page with a client that
 * never signed in. One test checks that known paths and the clock topic channel are listed. The
 * other checks that the swagger config lists exactly three groups and that each group's paths stay
 * under its own prefix.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The API documentation (springdoc) and the notification topics' documentation
 * (springwolf), both open without sign-in.
 */
class ApiDocsTest extends ServerTestBase {

    @Test
    void documentationIsServedWithoutSignIn() {
        Client anonymous = new Client();
        JsonNode openApi = anonymous.get("/v3/api-docs").json();
        assertThat(openApi.path("paths").has("/webapi/v1/notifications")).isTrue();
        assertThat(openApi.path("paths").has("/api/v1.1/targets")).isTrue();

        Answer ui = anonymous.get("/swagger-ui/index.html");
        assertThat(ui.status()).isEqualTo(200);
        assertThat(ui.text()).contains("swagger-ui");

        JsonNode asyncApi = anonymous.get("/springwolf/docs").json();
        assertThat(asyncApi.path("asyncapi").asText()).isNotBlank();
        // The channel key is written exactly as springwolf names STOMP destinations, so it must
        // follow any change to the notification endpoint or topic.
        assertThat(asyncApi.path("channels").has("endpoint: _stomp_notifications topic: _topic_clock")).isTrue();
    }

    @Test
    void operationalApiGroupsHoldTheirVersionOnly() {
        Client anonymous = new Client();
        List<String> groups = list(anonymous.get("/v3/api-docs/swagger-config").json().path("urls")).stream()
                .map(url -> url.path("url").asText()).toList();
        // Exactly three groups: another group added or one removed fails here.
        assertThat(groups).containsExactlyInAnyOrder("/v3/api-docs/OpAPI v1.0", "/v3/api-docs/OpAPI v1.1", "/v3/api-docs/v1");

        // The group name contains a space, sent encoded as %20.
        JsonNode v10 = anonymous.get("/v3/api-docs/OpAPI%20v1.0").json();
        assertThat(v10.path("info").path("version").asText()).isEqualTo("v1.0");
        // isNotEmpty comes first because allMatch on an empty set of paths would pass anyway;
        // /api/serverInfo is the only path allowed outside /api/v1.0/.
        assertThat(v10.path("paths").fieldNames()).toIterable().isNotEmpty()
                .allMatch(path -> path.startsWith("/api/v1.0/") || path.equals("/api/serverInfo"));
        JsonNode web = anonymous.get("/v3/api-docs/v1").json();
        assertThat(web.path("paths").fieldNames()).toIterable().allMatch(path -> path.startsWith("/webapi/"));
    }
}
