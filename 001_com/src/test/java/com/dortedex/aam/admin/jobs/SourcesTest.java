/*
 * Drives the source API for RTP, net, paging, playlist and hardware sources. Each test names its
 * sources with a random eight-character tag, so namesLike finds only that test's rows. Rows the
 * API doesn't create (library items, net stream entries, hardware endpoints) are inserted or read
 * through JdbcTemplate. The same handle checks that deleting a source also removes its priority
 * and binding rows. Tests delete what they make, so ports and phone numbers are free again for
 * later tests.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Sources with their zones and priorities, RTP payload types, playlist items and
 * media hardware. Library items and hardware endpoints are inserted as the library watcher and
 * the engine write them.
 */
class SourcesTest extends ServerTestBase {

    private static final String SOURCES = "/webapi/v1/sources";

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * The first eight characters of a random UUID. JUnit makes a new instance for each test method
     * by default, so each test gets its own tag.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    /**
     * The smallest RTP music source body: name and listening port only. It is used where only the
     * port or the name matters.
     */
    private static Map<String, Object> rtp(String name, int port) {
        return Map.of("name", name, "sourceType", "RTP", "category", "MUSIC", "rtp", Map.of("listeningPort", port));
    }

    /**
     * The response text is used as the assertion description, so a refused create shows the
     * server's message; the created id is then taken from the data envelope.
     */
    private static int id(Answer answer) {
        assertThat(answer.status()).as(answer.text()).isEqualTo(201);
        return answer.json().path("data").path("id").asInt();
    }

    /**
     * Sends the raw JSON string with the merge-patch content type, so only the fields in it are
     * changed.
     */
    private Answer merge(Client client, String path, String json) {
        return client.send("PATCH", path, "application/merge-patch+json", HttpRequest.BodyPublishers.ofString(json));
    }

    private List<String> namesLike(Client client, String prefix) {
        // The query is filter[source.name]=like:<prefix>% with the brackets and the percent sign
        // URL-encoded. The trailing %25 is the wildcard, so a tag matches every name that starts
        // with it.
        return list(client.get(SOURCES + "/filtered?filter%5Bsource.name%5D=like:" + prefix + "%25").json().path("data"))
                .stream().map(source -> source.path("name").asText()).toList();
    }

    @Test
    void createReadUpdateMergeAndDelete() {
        Client client = admin();
        int rootZone = client.get("/webapi/v1/zones/rootZone").json().path("data").path("id").asInt();
        int port = freeRtpPort();
        // The create carries one payload type and an assignment to the root zone in the LOW group,
        // all in one body.
        int id = id(client.post(SOURCES, Map.of("name", tag + " rtp", "sourceType", "RTP", "category", "MUSIC",
                "rtp", Map.of("listeningPort", port, "payloadTypes", List.of(Map.of("payloadType", 96, "codecSetting", "L16_MONO_48"))),
                "contentZones", List.of(Map.of("zoneId", rootZone, "priorityGroup", "LOW")))));

        JsonNode source = client.get(SOURCES + "/" + id).json().path("data");
        assertThat(source.path("rtp").path("listeningPort").asInt()).isEqualTo(port);
        assertThat(source.path("rtp").path("payloadTypes").get(0).path("codecSetting").asText()).isEqualTo("L16_MONO_48");
        assertThat(source.path("contentZones").get(0).path("priorityGroup").asText()).isEqualTo("LOW");
        // Only this test's source matches the tag.
        assertThat(namesLike(client, tag)).containsExactly(tag + " rtp");

        // The PUT sends an empty contentZones list, which clears the assignment, as the empty
        // sourceZonePriority below shows.
        assertThat(client.put(SOURCES + "/" + id, Map.of("name", tag + " put", "sourceType", "RTP", "category", "MUSIC",
                "rtp", Map.of("listeningPort", port), "contentZones", List.of())).status()).isEqualTo(204);
        assertThat(client.get(SOURCES + "/" + id + "/sourceZone").json().path("sourceZonePriority")).isEmpty();
        // The merge sends only the name; every other field stays as it was.
        assertThat(merge(client, SOURCES + "/" + id, "{\"name\":\"" + tag + " merged\"}").status()).isEqualTo(204);
        // A listening port of 70000 is above the highest port number, so the merge is refused with
        // 422.
        assertThat(merge(client, SOURCES + "/" + id, "{\"rtp\":{\"listeningPort\":70000}}").status()).isEqualTo(422);
        // The name set by the earlier merge is still there, so the refused merge changed nothing.
        assertThat(client.get(SOURCES + "/" + id).json().path("data").path("name").asText()).isEqualTo(tag + " merged");

        assertThat(client.delete(SOURCES + "/" + id).status()).isEqualTo(204);
        // After deletion the tag filter finds nothing.
        assertThat(namesLike(client, tag)).isEmpty();
    }

    @Test
    void invalidSourcesAreRefused() {
        Client client = admin();
        // A body without a name or category is refused as malformed.
        assertThat(client.post(SOURCES, Map.of("sourceType", "RTP", "rtp", Map.of("listeningPort", freeRtpPort()))).status()).isEqualTo(400);
        // Port 0 is refused with 400 here, unlike the out-of-range port refused with 422 during
        // the merge above.
        assertThat(client.post(SOURCES, rtp(tag, 0)).status()).isEqualTo(400);
        // Neither a category nor an rtp block is given, so the request is refused as malformed.
        assertThat(client.post(SOURCES, Map.of("name", tag, "sourceType", "RTP")).status()).isEqualTo(400);
        // A well-formed paging source with a latency of 20000 is refused with 422.
        assertThat(client.post(SOURCES, Map.of("name", tag, "sourceType", "RTP", "category", "PAGING",
                "rtp", Map.of("listeningPort", freeRtpPort(), "latency", 20000))).status()).isEqualTo(422);
    }

    @Test
    void aDeletedSourceReleasesItsPortAndNumber() {
        Client client = admin();
        int port = freeRtpPort();
        int first = id(client.post(SOURCES, rtp(tag + " a", port)));
        // The second source asks for the port the first holds, and the error body carries code
        // 422.
        assertThat(client.post(SOURCES, rtp(tag + " b", port)).json().path("error").path("code").asInt()).isEqualTo(422);
        client.delete(SOURCES + "/" + first);
        // Once the first source is gone the port is free again: id() asserts the 201, and the new
        // source is deleted straight away.
        client.delete(SOURCES + "/" + id(client.post(SOURCES, rtp(tag + " b", port))));

        // A random six-digit number, 100000 to 999998 since the upper bound is exclusive, so runs
        // rarely collide.
        String number = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
        Map<String, Object> paging = Map.of("name", tag + " paging", "sourceType", "PAGING", "category", "PAGING",
                "voip", Map.of("phoneNumber", number));
        int pagingId = id(client.post(SOURCES, paging));
        // The number is looked for as a quoted JSON string in the raw text.
        assertThat(client.get(SOURCES + "/numbers").text()).contains("\"" + number + "\"");
        // Posting the same body again reuses the number, and is refused with 409, not the 422
        // given for a taken port.
        assertThat(client.post(SOURCES, paging).status()).isEqualTo(409);
        client.delete(SOURCES + "/" + pagingId);
        // Deleting the paging source frees its number.
        assertThat(client.get(SOURCES + "/numbers").text()).doesNotContain("\"" + number + "\"");
    }

    @Test
    void zonesAndPriorities() {
        Client client = admin();
        int rootZone = client.get("/webapi/v1/zones/rootZone").json().path("data").path("id").asInt();
        int first = id(client.post(SOURCES, rtp(tag + " 1", freeRtpPort())));
        int second = id(client.post(SOURCES, rtp(tag + " 2", freeRtpPort())));
        // The same body puts both sources into the root zone in the MEDIUM group.
        Map<String, Object> toRoot = Map.of("sourceZonePriority", List.of(Map.of("zoneId", rootZone, "priorityGroup", "MEDIUM")));
        assertThat(client.post(SOURCES + "/" + first + "/assignToZone", toRoot).status()).isEqualTo(201);
        assertThat(client.post(SOURCES + "/" + second + "/assignToZone", toRoot).status()).isEqualTo(201);
        // An unknown zone gives 404.
        assertThat(client.post(SOURCES + "/" + first + "/assignToZone",
                Map.of("sourceZonePriority", List.of(Map.of("zoneId", 999999, "priorityGroup", "LOW")))).status()).isEqualTo(404);
        assertThat(client.get(SOURCES + "/" + first + "/sourceZone").json().path("sourceZonePriority").get(0).path("zoneId").asInt())
                .isEqualTo(rootZone);

        // Each row in the priority list is an assignment with its own id, separate from sourceId,
        // and the priority calls below take that id.
        List<JsonNode> assigned = list(client.get(SOURCES + "/priority?category=MUSIC&zoneTypes=PHYSICAL").json().path("data"));
        int firstAssignment = assigned.stream().filter(a -> a.path("sourceId").asInt() == first).findFirst().orElseThrow().path("id").asInt();
        int secondAssignment = assigned.stream().filter(a -> a.path("sourceId").asInt() == second).findFirst().orElseThrow().path("id").asInt();
        String priority = SOURCES + "/priority/" + firstAssignment;
        // Only the group is given, which moves the first assignment to HIGH.
        assertThat(client.post(priority + "?priorityGroup=HIGH", Map.of()).status()).isEqualTo(204);
        // Only precedingId is given, which places the second assignment right after the first.
        assertThat(client.post(SOURCES + "/priority/" + secondAssignment + "?precedingId=" + firstAssignment, Map.of()).status()).isEqualTo(204);
        assigned = list(client.get(SOURCES + "/priority?category=MUSIC&zoneTypes=PHYSICAL").json().path("data"));
        JsonNode moved = assigned.stream().filter(a -> a.path("id").asInt() == secondAssignment).findFirst().orElseThrow();
        // The moved assignment takes HIGH from the one it follows, though the request named no
        // group.
        assertThat(moved.path("priorityGroup").asText()).isEqualTo("HIGH");
        assertThat(moved.path("precedingId").asInt()).isEqualTo(firstAssignment);
        // Asking for LOW while following an assignment in HIGH is refused.
        assertThat(client.post(priority + "?priorityGroup=LOW&precedingId=" + secondAssignment, Map.of()).status()).isEqualTo(400);
        // A priority call with neither parameter is refused.
        assertThat(client.post(priority, Map.of()).status()).isEqualTo(400);
        // An unknown assignment gives 400 here, not 404.
        assertThat(client.post(SOURCES + "/priority/999999?priorityGroup=LOW", Map.of()).status()).isEqualTo(400);

        client.delete(SOURCES + "/" + first);
        client.delete(SOURCES + "/" + second);
        // Deleting the sources also removed their aam_prop_source rows.
        assertThat(jdbc.queryForObject("select count(*) from aam_prop_source where sourceid in (?, ?)", Integer.class, first, second)).isZero();
    }

    @Test
    void netSourceStreamIsRefreshed() {
        Client client = admin();
        int id = id(client.post(SOURCES, Map.of("name", tag + " net", "sourceType", "NET_SOURCE", "category", "MUSIC",
                "netSource", Map.of("url", "http://radio.invalid/stream", "buffer", 2000))));
        // The stream entry is keyed by the net source row's id (propid), not by the source id.
        int netSource = jdbc.queryForObject("select propid from aam_dev_source where id = ?", Integer.class, id);
        // The engine records the stream it plays.
        jdbc.update("insert into media_net_source_entry (sourceid, bitrate) values (?, 128000)", netSource);
        // The bitrate written into the entry shows up in the source's netSource block.
        assertThat(client.get(SOURCES + "/" + id).json().path("data").path("netSource").path("bitrate").asInt()).isEqualTo(128000);
        assertThat(client.put(SOURCES + "/" + id + "/netSources/refreshStream", Map.of()).status()).isEqualTo(204);
        // After refreshStream the source reports played as false.
        assertThat(client.get(SOURCES + "/" + id).json().path("data").path("netSource").path("played").asBoolean()).isFalse();
        client.delete(SOURCES + "/" + id);
    }

    @Test
    void rtpPayloadTypes() {
        Client client = admin();
        int id = id(client.post(SOURCES, rtp(tag + " pt", freeRtpPort())));
        String payloads = SOURCES + "/" + id + "/rtpPayloads";
        // The payload type is created as a sub-resource and its id comes back in the data
        // envelope, just like a source's.
        int pt = id(client.post(payloads, Map.of("payloadType", 97, "codecSetting", "OPUS_STEREO_48", "bitRate", 64000)));
        assertThat(client.get(payloads + "/" + pt).json().path("data").path("bitRate").asInt()).isEqualTo(64000);
        // The PUT changes the payload type in place; the list then holds only the new codec, not
        // two entries.
        assertThat(client.put(payloads + "/" + pt, Map.of("payloadType", 98, "codecSetting", "OPUS_MONO_48")).status()).isEqualTo(204);
        assertThat(list(client.get(payloads).json().path("data")).stream().map(p -> p.path("codecSetting").asText()))
                .containsExactly("OPUS_MONO_48");
        // A payload type without a payloadType number is refused.
        assertThat(client.post(payloads, Map.of("codecSetting", "PCMU_MONO_8")).status()).isEqualTo(400);
        assertThat(client.delete(payloads + "/" + pt).status()).isEqualTo(204);
        assertThat(list(client.get(payloads).json().path("data"))).isEmpty();

        int net = id(client.post(SOURCES, Map.of("name", tag + " net", "sourceType", "NET_SOURCE", "category", "MUSIC",
                "netSource", Map.of("url", "http://radio.invalid/x"))));
        // A net source has no RTP payloads, so asking for them gives 422.
        assertThat(client.get(SOURCES + "/" + net + "/rtpPayloads").status()).isEqualTo(422);
        client.delete(SOURCES + "/" + id);
        client.delete(SOURCES + "/" + net);
    }

    @Test
    void playlistItems() {
        Client client = admin();
        // queryForObject throws if no library row matches, so the test needs at least one such
        // library; items go into the one with the lowest id.
        int music = jdbc.queryForObject("select id from aam_library where category = 1 order by id limit 1", Integer.class);
        int[] files = new int[3];
        for (int i = 0; i < files.length; i++) {
            // The three items are created straight in the library table, each with a path and
            // title built from the tag. The id of each new row comes back from the insert.
            files[i] = jdbc.queryForObject("insert into aam_library_item (libraryid, path, title, duration, result_type, result_id)"
                    + " values (?, ?, ?, 10000, 0, 0) returning id", Integer.class, music, tag + "/" + i + ".wav", tag + i);
        }
        int id = id(client.post(SOURCES, Map.of("name", tag + " pl", "sourceType", "PLAYLIST", "category", "MUSIC",
                "playlist", Map.of("repeat", true, "items", List.of()))));
        String items = SOURCES + "/" + id + "/playlistItems";
        String batch = SOURCES + "/" + id + "/playlistBatchItems";
        // The first item is added on its own; the other two come from one batch call, whose answer
        // lists them in order, so added.get(1) is the item for files[2].
        int a = id(client.post(items, Map.of("libraryItemId", files[0])));
        List<JsonNode> added = list(client.post(batch, Map.of("playlistItems",
                List.of(Map.of("libraryItemId", files[1]), Map.of("libraryItemId", files[2])))).json().path("data").path("playlistItems"));
        int c = added.get(1).path("id").asInt();
        assertThat(client.get(items + "/" + a).json().path("data").path("fileId").asInt()).isEqualTo(files[0]);

        // Starting from the order files[0], files[1], files[2], this PUT leaves files[1],
        // files[0], files[2], as the assertion shows.
        assertThat(client.put(batch, Map.of("predecessor", a, "playlistItems", List.of(Map.of("id", c)))).status()).isEqualTo(204);
        assertThat(fileIds(client, id)).containsExactly(files[1], files[0], files[2]);
        assertThat(client.delete(items + "/" + a).status()).isEqualTo(204);
        // The batch delete sends its ids in a JSON body on a DELETE, which is why client.json is
        // used here.
        assertThat(client.json("DELETE", batch, Map.of("playlistItems", List.of(Map.of("id", c)))).status()).isEqualTo(204);
        assertThat(fileIds(client, id)).containsExactly(files[1]);

        // A second playlist gets its item inline by fileId at creation.
        int other = id(client.post(SOURCES, Map.of("name", tag + " pl2", "sourceType", "PLAYLIST", "category", "MUSIC",
                "playlist", Map.of("items", List.of(Map.of("fileId", files[0]))))));
        int otherItem = client.get(SOURCES + "/" + other).json().path("data").path("playlist").path("items").get(0).path("id").asInt();
        // An item of the other playlist can't be reached through this playlist's paths: both the
        // read and the batch delete give 422, and the other playlist keeps its item.
        assertThat(client.get(items + "/" + otherItem).status()).isEqualTo(422);
        assertThat(client.json("DELETE", batch, Map.of("playlistItems", List.of(Map.of("id", otherItem)))).status()).isEqualTo(422);
        assertThat(fileIds(client, other)).containsExactly(files[0]);
        // An inline item given by path instead of fileId is refused.
        assertThat(client.post(SOURCES, Map.of("name", tag, "sourceType", "PLAYLIST", "category", "MUSIC",
                "playlist", Map.of("items", List.of(Map.of("path", "x"))))).status()).isEqualTo(400);
        client.delete(SOURCES + "/" + id);
        client.delete(SOURCES + "/" + other);
    }

    /**
     * Returns the file ids in the order the source lists its playlist items.
     */
    private static List<Integer> fileIds(Client client, int sourceId) {
        return list(client.get(SOURCES + "/" + sourceId).json().path("data").path("playlist").path("items"))
                .stream().map(item -> item.path("fileId").asInt()).toList();
    }

    @Test
    void mediaHardware() {
        Client client = admin();
        // The line input that the engine stand-in found on this machine.
        Map<String, Object> lineIn = standInRow("select id, nodeid, name from media_hw_endpoint where name like '% line in' order by id");
        // The source is bound to the line-in endpoint by its id and node id.
        int id = id(client.post(SOURCES, Map.of("name", tag + " hw", "sourceType", "HW_ENDPOINT", "category", "MUSIC",
                "hwEndpoint", Map.of("hws", List.of(Map.of("mediaHwId", lineIn.get("id"), "nodeId", lineIn.get("nodeid")))))));
        // DELETE with an empty JSON body unbinds the endpoint, and the hws list goes empty.
        assertThat(client.json("DELETE", SOURCES + "/" + id + "/mediaHws/" + lineIn.get("id"), Map.of()).status()).isEqualTo(204);
        assertThat(list(client.get(SOURCES + "/" + id).json().path("data").path("hwEndpoint").path("hws"))).isEmpty();
        // PUT rebinds by endpoint id alone, and the name shown comes from the endpoint row.
        assertThat(client.json("PUT", SOURCES + "/" + id + "/mediaHws/" + lineIn.get("id"), Map.of()).status()).isEqualTo(204);
        assertThat(list(client.get(SOURCES + "/" + id).json().path("data").path("hwEndpoint").path("hws")).stream()
                .map(hw -> hw.path("mediaHwName").asText())).containsExactly((String) lineIn.get("name"));
        client.delete(SOURCES + "/" + id);
        // Deleting the source also removes its endpoint binding rows.
        assertThat(jdbc.queryForObject("select count(*) from media_hw_endpoint_bind where objectid = ?", Integer.class, id)).isZero();
    }
}
