/*
 * Tests the per-category volume settings of physical zones. It reads the defaults of a new zone,
 * sets the offsets, limits and mute of one category, and resets them to the default on one zone or
 * down a subtree. It also covers the aggregated values a zone reports together with its ancestors,
 * and the refusals for out-of-range or contradictory values. The tests build small hall-and-room
 * trees with ZonesTest.create, read through music, and delete the hall at the end, which removes
 * the room under it as well.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Category volumes of physical zones (ZoneVolumeController).
 */
class ZoneVolumesTest extends ServerTestBase {

    /**
     * Reads a zone's volume view, requires 200, and returns only the MUSIC entry of data.volumes.
     * Through Jackson's path, a missing entry comes back as a missing node rather than an
     * exception.
     */
    private static JsonNode music(Client client, int zone) {
        Answer answer = client.get("/webapi/v1/zones/" + zone + "/volumes");
        assertThat(answer.status()).as(answer.text()).isEqualTo(200);
        return answer.json().path("data").path("volumes").path("MUSIC");
    }

    @Test
    void listUpdateAndResetVolumes() {
        Client client = admin();
        int hall = ZonesTest.create(client, "PHYSICAL", Map.of("name", "Test Volume Hall"));
        int room = ZonesTest.create(client, "PHYSICAL", Map.of("name", "Test Volume Room", "parentZoneId", hall));

        // A new zone has every category at offset 0 and without limits.
        JsonNode fresh = client.get("/webapi/v1/zones/" + room + "/volumes").json().path("data");
        assertThat(fresh.path("zoneName").asText()).isEqualTo("Test Volume Room");
        // Three categories exist, PAGING among them. minGain is a JSON null, not an absent member,
        // since isNull is false for a missing node.
        assertThat(fresh.path("volumes").size()).isEqualTo(3);
        assertThat(fresh.path("volumes").path("PAGING").path("currentGainOffset").asInt()).isZero();
        assertThat(fresh.path("volumes").path("PAGING").path("minGain").isNull()).isTrue();

        String roomMusic = "/webapi/v1/zones/" + room + "/volumes/MUSIC";
        // Current -5 and default -3 both lie within the limits of -40 and -2.
        assertThat(client.put(roomMusic, Map.of("currentGainOffset", -5, "defaultGainOffset", -3, "minGain", -40, "maxGain", -2,
                "muted", "TRUE")).status()).isEqualTo(204);
        JsonNode music = music(client, room);
        assertThat(music.path("currentGainOffset").asInt()).isEqualTo(-5);
        assertThat(music.path("defaultGainOffset").asInt()).isEqualTo(-3);
        assertThat(music.path("minGain").asInt()).isEqualTo(-40);
        assertThat(music.path("maxGain").asInt()).isEqualTo(-2);
        assertThat(music.path("muted").asText()).isEqualTo("TRUE");

        // A non-recursive reset sets the current offset to the default, so -5 becomes -3.
        assertThat(client.put(roomMusic + "/reset", Map.of("recursive", false)).status()).isEqualTo(204);
        assertThat(music(client, room).path("currentGainOffset").asInt()).isEqualTo(-3);

        // A recursive reset on the hall resets the room below it too.
        assertThat(client.put(roomMusic, Map.of("currentGainOffset", -9, "minGain", -40, "maxGain", -2)).status()).isEqualTo(204);
        assertThat(client.put("/webapi/v1/zones/" + hall + "/volumes/MUSIC", Map.of("currentGainOffset", -7)).status()).isEqualTo(204);
        // The room was set to -9 and the hall to -7. The recursive reset on the hall returns the
        // room to its stored default of -3 and the hall to 0, its default having never been set.
        assertThat(client.put("/webapi/v1/zones/" + hall + "/volumes/MUSIC/reset", Map.of("recursive", true)).status()).isEqualTo(204);
        assertThat(music(client, room).path("currentGainOffset").asInt()).isEqualTo(-3);
        assertThat(music(client, hall).path("currentGainOffset").asInt()).isZero();
        assertThat(client.delete("/webapi/v1/zones/" + hall).status()).isEqualTo(204);
    }

    @Test
    void parentsShowVolumesComputedFromTheTree() {
        Client client = admin();
        int hall = ZonesTest.create(client, "PHYSICAL", Map.of("name", "Test Volume Parent"));
        int room = ZonesTest.create(client, "PHYSICAL", Map.of("name", "Test Volume Child", "parentZoneId", hall));
        assertThat(client.put("/webapi/v1/zones/" + room + "/volumes/MUSIC", Map.of("currentGainOffset", -4)).status()).isEqualTo(204);
        // Two rounds, with the hall at -3 and then at -6, show that the aggregates follow a change
        // instead of being computed once.
        for (int hallOffset : new int[]{-3, -6}) {
            assertThat(client.put("/webapi/v1/zones/" + hall + "/volumes/MUSIC", Map.of("currentGainOffset", hallOffset, "muted", "TRUE"))
                    .status()).isEqualTo(204);
            // the room's effective offset is the sum down the tree (room, hall, root, site), its mute the hall's
            await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> {
                // The assertions are polled together for up to ten seconds until all of them hold.
                JsonNode volumes = client.get("/webapi/v1/zones/" + room + "/volumes").json().path("data");
                List<JsonNode> parents = list(volumes.path("parentVolumes"));
                // parentVolumes lists three ancestors, nearest first: the hall, then Root, then
                // one more.
                assertThat(parents).extracting(p -> p.path("zoneName").asText()).startsWith("Test Volume Parent", "Root").hasSize(3);
                // The hall's aggregate is its own offset plus the next ancestor's aggregate. With
                // hallOffset -3 and a Root aggregate of 0, that is -3.
                assertThat(parents.getFirst().path("volumes").path("MUSIC").path("currentGainOffsetAgg").asInt())
                        .isEqualTo(hallOffset + parents.get(1).path("volumes").path("MUSIC").path("currentGainOffsetAgg").asInt());
                JsonNode music = volumes.path("volumes").path("MUSIC");
                // The room's aggregate is the sum of the ancestors' own offsets plus its own -4.
                // With the hall at -6 and the others at 0, it is -10.
                assertThat(music.path("currentGainOffsetAgg").asInt()).isEqualTo(parents.stream()
                        .mapToInt(p -> p.path("volumes").path("MUSIC").path("currentGainOffset").asInt()).sum() - 4);
                // mutedAgg is TRUE because the hall is muted, although the room itself was never
                // muted.
                assertThat(music.path("mutedAgg").asText()).isEqualTo("TRUE");
            });
        }
        assertThat(client.delete("/webapi/v1/zones/" + hall).status()).isEqualTo(204);
    }

    @Test
    void volumeRulesRefuseBadRequests() {
        Client client = admin();
        int zone = ZonesTest.create(client, "PHYSICAL", Map.of("name", "Test Volume Rules"));
        int content = ZonesTest.create(client, "CONTENT", Map.of("name", "Test Volume Content"));
        String music = "/webapi/v1/zones/" + zone + "/volumes/MUSIC";

        // A current offset of -10000 and a positive maxGain of 5 are both refused with 422.
        assertThat(client.put(music, Map.of("currentGainOffset", -10000)).status()).isEqualTo(422);
        assertThat(client.put(music, Map.of("maxGain", 5)).status()).isEqualTo(422);
        // minGain -2 lies above maxGain -40, and the parameter error names minGainOffset rather
        // than the minGain member that was sent.
        Answer minAboveMax = client.put(music, Map.of("minGain", -2, "maxGain", -40));
        assertThat(minAboveMax.status()).isEqualTo(422);
        assertThat(minAboveMax.json().path("error").path("parameterErrors").path(0).path("parameter").asText()).isEqualTo("minGainOffset");
        // An unknown category name in the path gives 400, while a content zone or an unknown zone
        // gives 404.
        assertThat(client.put("/webapi/v1/zones/" + zone + "/volumes/NOISE", Map.of("currentGainOffset", -1)).status()).isEqualTo(400);
        assertThat(client.get("/webapi/v1/zones/" + content + "/volumes").status()).isEqualTo(404);
        assertThat(client.get("/webapi/v1/zones/999999/volumes").status()).isEqualTo(404);
        // None of the refused writes changed the stored offset, which is still 0.
        assertThat(music(client, zone).path("currentGainOffset").asInt()).isZero();
        assertThat(client.delete("/webapi/v1/zones/" + zone).status()).isEqualTo(204);
        assertThat(client.delete("/webapi/v1/zones/" + content).status()).isEqualTo(204);
    }
}
