/*
 * Exercises assignment of sources to a content zone through the nested sources route: add, list
 * with a name query, full replace, merge patch, remove, and release on zone deletion, plus the
 * refusals for bad requests. Each test builds a fresh RTP source and zones through helpers,
 * ZonesTest.create among them, and threads their ids into the nested paths, so later steps depend
 * on earlier ones. Responses here wrap results in a data object, and lists add a meta count.
 * Changes answer 204 with no body, so each is checked by reading the assignment again.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Sources assigned to a content zone through /webapi/v1/zones/{id}/sources.
 */
class ZoneSourcesTest extends ServerTestBase {

    /**
     * Creates an RTP music source listening on a port taken from freeRtpPort. It asserts 201,
     * using the response text as the failure description, and returns the new id read from
     * data.id.
     */
    private int rtpSource(Client client, String name) {
        int port = freeRtpPort();
        Answer answer = client.post("/webapi/v1/sources", Map.of("name", name, "sourceType", "RTP", "category", "MUSIC",
                "gainOffset", 0, "rtp", Map.of("listeningPort", port)));
        assertThat(answer.status()).as(answer.text()).isEqualTo(201);
        return answer.json().path("data").path("id").asInt();
    }

    /**
     * The map is wrapped in a HashMap because Map.of is immutable and callers put or remove keys.
     * enabled and muted are sent as the strings TRUE and FALSE, while queueable is sent as a
     * boolean.
     */
    private static Map<String, Object> assignment(int sourceId, String group) {
        return new HashMap<>(Map.of("sourceId", sourceId, "priorityGroup", group, "enabled", "TRUE", "muted", "FALSE",
                "queueable", false));
    }

    @Test
    void assignChangeAndRemoveSource() {
        Client client = admin();
        int source = rtpSource(client, "Test Zone Source");
        int zone = ZonesTest.create(client, "CONTENT", Map.of("name", "Test Source Zone"));
        String sources = "/webapi/v1/zones/" + zone + "/sources";

        Answer created = client.post(sources, assignment(source, "MEDIUM"));
        assertThat(created.status()).as(created.text()).isEqualTo(201);
        int id = created.json().path("data").path("id").asInt();
        assertThat(created.json().path("data").path("source").path("name").asText()).isEqualTo("Test Zone Source");
        assertThat(list(client.get(sources).json().path("data"))).extracting(s -> s.path("id").asInt()).containsExactly(id);
        // The query keeps the sources whose name starts with it.
        assertThat(list(client.get(sources + "?query=Test%20Zone").json().path("data"))).hasSize(1);
        Answer none = client.get(sources + "?query=Other");
        assertThat(list(none.json().path("data"))).isEmpty();
        // An empty match still answers with meta.count 0.
        assertThat(none.json().path("meta").path("count").asInt()).isZero();

        Map<String, Object> changed = assignment(source, "HIGH");
        changed.put("muted", "TRUE");
        assertThat(client.put(sources + "/" + id, changed).status()).isEqualTo(204);
        JsonNode got = client.get(sources + "/" + id).json().path("data");
        assertThat(got.path("priorityGroup").asText()).isEqualTo("HIGH");
        assertThat(got.path("muted").asText()).isEqualTo("TRUE");

        assertThat(ZonesTest.patch(client, sources + "/" + id, "application/merge-patch+json", "{\"priorityGroup\":\"LOW\",\"enabled\":\"FALSE\"}")
                .status()).isEqualTo(204);
        got = client.get(sources + "/" + id).json().path("data");
        assertThat(got.path("priorityGroup").asText()).isEqualTo("LOW");
        assertThat(got.path("enabled").asText()).isEqualTo("FALSE");
        // muted keeps the TRUE set by the PUT because the patch does not name it.
        assertThat(got.path("muted").asText()).isEqualTo("TRUE");

        assertThat(client.delete(sources + "/" + id).status()).isEqualTo(204);
        assertThat(list(client.get(sources).json().path("data"))).isEmpty();
        // Once the assignment is removed, the list is empty and its own path answers 404.
        assertThat(client.get(sources + "/" + id).status()).isEqualTo(404);

        // Deleting the zone releases its assignments: the source no longer names the zone.
        assertThat(client.post(sources, assignment(source, "MEDIUM")).status()).isEqualTo(201);
        assertThat(client.delete("/webapi/v1/zones/" + zone).status()).isEqualTo(204);
        Answer sourceAfter = client.get("/webapi/v1/sources/" + source);
        assertThat(sourceAfter.status()).as(sourceAfter.text()).isEqualTo(200);
        assertThat(sourceAfter.json().path("data").path("contentZones")).isEmpty();
    }

    @Test
    void assignmentRulesRefuseBadRequests() {
        Client client = admin();
        int source = rtpSource(client, "Test Rules Source");
        int zone = ZonesTest.create(client, "CONTENT", Map.of("name", "Test Rules Source Zone"));
        int physical = ZonesTest.create(client, "PHYSICAL", Map.of("name", "Test Rules Physical"));
        String sources = "/webapi/v1/zones/" + zone + "/sources";

        Answer noGroup = client.post(sources, Map.of("sourceId", source));
        assertThat(noGroup.status()).isEqualTo(422);
        // The missing field is reported as the parameter of the first entry in parameterErrors.
        assertThat(noGroup.json().path("error").path("parameterErrors").path(0).path("parameter").asText()).isEqualTo("priorityGroup");
        assertThat(client.post(sources, assignment(999999, "LOW")).status()).isEqualTo(404);
        // The route answers 404 both for an unknown source id and when the zone in the path is a
        // physical one.
        assertThat(client.post("/webapi/v1/zones/" + physical + "/sources", assignment(source, "LOW")).status()).isEqualTo(404);
        assertThat(client.get(sources + "/999999").status()).isEqualTo(404);

        int id = client.post(sources, assignment(source, "LOW")).json().path("data").path("id").asInt();
        Map<String, Object> noEnabled = assignment(source, "LOW");
        noEnabled.remove("enabled");
        // A PUT without enabled is refused with 422, so a full replace must carry that field.
        assertThat(client.put(sources + "/" + id, noEnabled).status()).isEqualTo(422);
        // Both zones are deleted at the end, and each deletion must answer 204.
        assertThat(client.delete("/webapi/v1/zones/" + zone).status()).isEqualTo(204);
        assertThat(client.delete("/webapi/v1/zones/" + physical).status()).isEqualTo(204);
    }
}
