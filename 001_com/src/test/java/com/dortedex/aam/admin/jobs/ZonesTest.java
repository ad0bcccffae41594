/*
 * Covers the zone endpoints for both kinds of zone. It builds a physical tree under the root and
 * updates it by PUT, merge patch and JSON patch. It lists devices directly and recursively, binds
 * a content zone to a physical zone and a sink, and checks the refusals for malformed or cyclic
 * changes. Alongside the HTTP client, JdbcTemplate inserts device and sink rows and reads the
 * update history, then confirms that deleting zones clears aam_zone_sink and aam_zone_bind. The
 * static helpers patch, create and physical are shared with the other zone tests in the package.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;

import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Physical and content zones through /webapi/v1/zones.
 */
class ZonesTest extends ServerTestBase {

    /**
     * Direct database access, used to insert device rows and to read rows that the responses do
     * not show.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Sends a PATCH with a raw string body under the given content type, so callers choose between
     * merge-patch and json-patch. The answer is returned unchecked.
     */
    static Answer patch(Client client, String path, String type, String body) {
        return client.send("PATCH", path, type, HttpRequest.BodyPublishers.ofString(body));
    }

    /**
     * Posts a zone of the given type, fails the calling test unless it gets 201, and returns
     * data.id. A parentZoneId in the map places the zone in a tree.
     */
    static int create(Client client, String type, Map<String, ?> zone) {
        Answer answer = client.post("/webapi/v1/zones?type=" + type, zone);
        assertThat(answer.status()).as(answer.text()).isEqualTo(201);
        return answer.json().path("data").path("id").asInt();
    }

    /**
     * Builds the full body of a physical zone for PUT, with every flag set explicitly: enabled,
     * unmuted, multicast DEFAULT, under parentId.
     */
    static Map<String, Object> physical(String name, int parentId) {
        return Map.of("name", name, "enabled", "TRUE", "muted", "FALSE", "hasMulticast", "DEFAULT", "parentZoneId", parentId);
    }

    @Test
    void physicalZoneTree() {
        Client client = admin();
        int rootId = client.get("/webapi/v1/zones/rootZone").json().path("data").path("id").asInt();
        // Without parentZoneId the building is placed directly under the root zone, as the
        // parentZoneId check below confirms.
        int building = create(client, "PHYSICAL", Map.of("name", "Test Building"));
        int floor = create(client, "PHYSICAL", Map.of("name", "Test Floor", "parentZoneId", building, "hasMulticast", "TRUE"));

        JsonNode floorJson = client.get("/webapi/v1/zones/" + floor).json().path("data");
        assertThat(floorJson.path("parentZoneId").asInt()).isEqualTo(building);
        assertThat(floorJson.path("hasMulticast").asText()).isEqualTo("TRUE");
        JsonNode buildingJson = client.get("/webapi/v1/zones/" + building).json().path("data");
        assertThat(buildingJson.path("parentZoneId").asInt()).isEqualTo(rootId);
        // hasMulticast reads DEFAULT when the create request did not send it.
        assertThat(buildingJson.path("hasMulticast").asText()).isEqualTo("DEFAULT");
        // maxDepth is 1 because the floor is the only level below the building.
        assertThat(client.get("/webapi/v1/zones/" + building + "/maxChildDepth?type=PHYSICAL").json().path("data").path("maxDepth").asInt())
                .isEqualTo(1);
        // The query "test f", with its space encoded as %20, matches Test Floor but not Test
        // Building. contains is used so that other matching zones do not fail the check.
        assertThat(list(client.get("/webapi/v1/zones?type=PHYSICAL&query=test%20f").json().path("data")))
                .extracting(z -> z.path("id").asInt()).contains(floor).doesNotContain(building);

        // A PUT that keeps the flags as stored, so the stored multicast flag is compared.
        assertThat(client.put("/webapi/v1/zones/" + floor + "?type=PHYSICAL", Map.of("name", "Test First Floor", "enabled", "DEFAULT",
                "muted", "DEFAULT", "hasMulticast", "TRUE", "parentZoneId", building)).status()).isEqualTo(204);
        assertThat(patch(client, "/webapi/v1/zones/" + floor + "?type=PHYSICAL", "application/merge-patch+json", "{\"muted\":\"TRUE\"}")
                .status()).isEqualTo(204);
        assertThat(patch(client, "/webapi/v1/zones/" + floor + "?type=PHYSICAL", "application/json-patch+json",
                "[{\"op\":\"replace\",\"path\":\"/name\",\"value\":\"Test Floor One\"}]").status()).isEqualTo(204);
        // enabled is DEFAULT from the PUT, muted is TRUE from the merge patch and the name comes
        // from the JSON patch, so no write undid another. The tags query below masks with & 1, so
        // other tag bits do not matter.
        floorJson = client.get("/webapi/v1/zones/" + floor).json().path("data");
        assertThat(floorJson.path("name").asText()).isEqualTo("Test Floor One");
        assertThat(floorJson.path("muted").asText()).isEqualTo("TRUE");
        assertThat(floorJson.path("enabled").asText()).isEqualTo("DEFAULT");
        // The configuration log tags the JSON patch's top-level field (NAME, code 0).
        assertThat(jdbc.queryForObject("select tags from aam_update_history where objecttype = ? and objectid = ? and event = ?"
                + " order by id desc limit 1", Integer.class, DbitfEUpdateType.AAM_ZONE.getCode(), floor,
                DbitfEUpdateEvent.UPDATE.getCode()) & 1).isEqualTo(1);

        // A device with a sink in the floor: listed on the floor, and recursively on the building.
        jdbc.update("insert into aam_dev (stringid, siteid, name, type) values ('02:00:00:00:00:01', 1, 'Test Speaker', 1)");
        // The sink and the zone link both find the device through its stringid, so no generated
        // ids need to be known in advance.
        jdbc.update("insert into aam_dev_sink (devid, name) select id, 'Test Sink' from aam_dev where stringid = '02:00:00:00:00:01'");
        jdbc.update("insert into aam_zone_sink (zoneid, sinkid) select ?, s.id from aam_dev_sink s join aam_dev d on d.id = s.devid"
                + " where d.stringid = '02:00:00:00:00:01'", floor);
        // The device appears on the floor with its stringid reported as mac.
        assertThat(list(client.get("/webapi/v1/zones/" + floor + "/devices").json().path("data")))
                .extracting(d -> d.path("mac").asText()).containsExactly("02:00:00:00:00:01");
        assertThat(list(client.get("/webapi/v1/zones/" + building + "/devicesRec").json().path("data")))
                .extracting(d -> d.path("mac").asText()).containsExactly("02:00:00:00:00:01");
        // The building holds no sink of its own, so its non-recursive list is empty.
        assertThat(list(client.get("/webapi/v1/zones/" + building + "/devices").json().path("data"))).isEmpty();
        // A page counts all the devices, not only its own.
        jdbc.update("insert into aam_dev (stringid, siteid, name, type) values (?, 1, 'Test Speaker 2', 1)", "02:00:00:00:01:" + floor);
        // The second device's stringid is built from the floor id, so it differs for each floor
        // created.
        jdbc.update("insert into aam_dev_sink (devid, name) select id, 'Test Sink' from aam_dev where stringid = ?", "02:00:00:00:01:" + floor);
        jdbc.update("insert into aam_zone_sink (zoneid, sinkid) select ?, s.id from aam_dev_sink s join aam_dev d on d.id = s.devid"
                + " where d.stringid = ?", floor, "02:00:00:00:01:" + floor);
        // With size 1 the page holds one device, but meta.count reports 2, the total. devicesRec
        // on the building counts the same two.
        assertThat(client.get("/webapi/v1/zones/" + floor + "/devices?page=0&size=1").json().path("meta").path("count").asLong()).isEqualTo(2);
        assertThat(client.get("/webapi/v1/zones/" + building + "/devicesRec?page=0&size=1").json().path("meta").path("count").asLong())
                .isEqualTo(2);

        // Deleting the building deletes the floor and releases the sink.
        assertThat(client.delete("/webapi/v1/zones/" + building).status()).isEqualTo(204);
        // The floor gives 404 after its parent's deletion, and no aam_zone_sink or aam_zone_bind
        // row, in either column, refers to the building or the floor.
        assertThat(client.get("/webapi/v1/zones/" + floor).status()).isEqualTo(404);
        assertThat(jdbc.queryForObject("select count(*) from aam_zone_sink where zoneid = ?", Integer.class, floor)).isZero();
        assertThat(jdbc.queryForObject("select count(*) from aam_zone_bind where zoneid in (?, ?) or childid in (?, ?)",
                Integer.class, building, floor, building, floor)).isZero();
    }

    @Test
    void contentZoneBindsPhysicalZones() {
        Client client = admin();
        int hall = create(client, "PHYSICAL", Map.of("name", "Test Hall"));
        int music = create(client, "CONTENT", Map.of("name", "Test Music"));
        // The sink of the speaker that the engine stand-in found on this machine.
        Map<String, Object> speaker = standInRow("select d.stringid, s.id from aam_dev d join aam_dev_sink s on s.devid = d.id"
                + " where d.name like '% speaker' and d.type = 1 order by d.id");
        // The content zone's PUT binds the hall by id and the speaker's sink by the id read from
        // the row above, sending the name and flags as well.
        Map<String, Object> content = Map.of("name", "Test Music", "enabled", "TRUE", "muted", "FALSE", "hasMulticast", "DEFAULT",
                "physicalZoneIds", List.of(hall), "sinkIds", List.of(speaker.get("id")));
        assertThat(client.put("/webapi/v1/zones/" + music + "?type=CONTENT", content).status()).isEqualTo(204);
        // The hall now lists the content zone as its first entry in contentZones.
        assertThat(client.get("/webapi/v1/zones/" + hall).json().path("data").path("contentZones").path(0).path("id").asInt())
                .isEqualTo(music);
        // The content zone's devices are reached through its bound sink: the speaker, with its
        // stringid as mac and that sink listed under sinks.
        JsonNode device = client.get("/webapi/v1/zones/" + music + "/devices").json().path("data").path(0);
        assertThat(device.path("mac").asText()).isEqualTo(speaker.get("stringid"));
        assertThat(device.path("sinks").path(0).path("id").asInt()).isEqualTo(speaker.get("id"));

        // Deleting the physical zone releases the content zone's bind.
        assertThat(client.delete("/webapi/v1/zones/" + hall).status()).isEqualTo(204);
        // Once the hall is gone, physicalZoneIds is empty while the content zone itself still
        // exists until it is deleted below.
        assertThat(client.get("/webapi/v1/zones/" + music).json().path("data").path("physicalZoneIds")).isEmpty();
        assertThat(client.delete("/webapi/v1/zones/" + music).status()).isEqualTo(204);
        assertThat(client.get("/webapi/v1/zones/" + music).status()).isEqualTo(404);
    }

    @Test
    void zoneRulesRefuseBadRequests() {
        Client client = admin();
        int zone = create(client, "PHYSICAL", Map.of("name", "Test Rules"));
        int child = create(client, "PHYSICAL", Map.of("name", "Test Rules Child", "parentZoneId", zone));
        int content = create(client, "CONTENT", Map.of("name", "Test Rules Content"));

        // A POST without the type parameter gives 400, and so does a name with a leading space.
        assertThat(client.post("/webapi/v1/zones", Map.of("name", "Test No Type")).status()).isEqualTo(400);
        assertThat(client.post("/webapi/v1/zones?type=PHYSICAL", Map.of("name", " Test Padded")).status()).isEqualTo(400);
        // An unknown parent id gives 404.
        assertThat(client.post("/webapi/v1/zones?type=PHYSICAL", Map.of("name", "Test Orphan", "parentZoneId", 999999)).status())
                .isEqualTo(404);
        // A content zone may not name a parent: the answer is 422, and its first parameter error
        // names parentZoneId.
        Answer contentWithParent = client.post("/webapi/v1/zones?type=CONTENT", Map.of("name", "Test Bad", "parentZoneId", zone));
        assertThat(contentWithParent.status()).isEqualTo(422);
        assertThat(contentWithParent.json().path("error").path("parameterErrors").path(0).path("parameter").asText())
                .isEqualTo("parentZoneId");
        assertThat(client.get("/webapi/v1/zones/999999").status()).isEqualTo(404);
        // Asking for the physical depth of a content zone gives 404.
        assertThat(client.get("/webapi/v1/zones/" + content + "/maxChildDepth?type=PHYSICAL").status()).isEqualTo(404);

        // A zone can be neither its own parent nor the child of its successor.
        assertThat(client.put("/webapi/v1/zones/" + zone + "?type=PHYSICAL", physical("Test Rules", zone)).status()).isEqualTo(422);
        assertThat(client.put("/webapi/v1/zones/" + zone + "?type=PHYSICAL", physical("Test Rules", child)).status()).isEqualTo(422);
        // A content zone PUT naming an unknown physical zone gives 422, whereas an unknown parent
        // on a physical POST gives 404.
        assertThat(client.put("/webapi/v1/zones/" + content + "?type=CONTENT", Map.of("name", "Test Rules Content", "enabled", "TRUE",
                "muted", "FALSE", "hasMulticast", "DEFAULT", "physicalZoneIds", List.of(999999), "sinkIds", List.of())).status())
                .isEqualTo(422);
        // A JSON patch whose path names a field that does not exist gives 400.
        assertThat(patch(client, "/webapi/v1/zones/" + zone + "?type=PHYSICAL", "application/json-patch+json",
                "[{\"op\":\"replace\",\"path\":\"/missing/field\",\"value\":1}]").status()).isEqualTo(400);
        // A Client made with new Client() instead of admin() gets 401.
        assertThat(new Client().get("/webapi/v1/zones/" + zone).status()).isEqualTo(401);
        // Only zone and content are deleted, since deleting a parent also removes its child, as
        // the tree test shows.
        assertThat(client.delete("/webapi/v1/zones/" + zone).status()).isEqualTo(204);
        assertThat(client.delete("/webapi/v1/zones/" + content).status()).isEqualTo(204);
    }
}
