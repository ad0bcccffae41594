/*
 * Drives the scheduler API end to end. Each test makes its own content zone and music source,
 * posts a daily scheduler body from dailyScheduler, then polls the zone's events with awaitEvents
 * until the engine has expanded the scheduler into the expected count. Updates, source replacement
 * and deletion are checked by reading the scheduler back and waiting again for the event count to
 * follow. Overlap checks, request validation, day schedulers and the licence gate on event edits
 * each have a test of their own.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Schedulers of a zone and day schedulers, and the events the engine makes of them.
 */
class SchedulersTest extends SchedulingTestBase {

    @Test
    void createReadUpdateAndDeleteScheduler() {
        Client client = admin();
        int zoneId = contentZone(client);
        int sourceId = musicSource(client);
        // The scheduler starts tomorrow with three occurrences at 10:00, and dailyScheduler makes
        // the slot 10:00 to 11:00. The engine should expand it into three one-hour events, one per
        // day.
        Answer created = client.post("/webapi/v1/schedulers", dailyScheduler(zoneId, List.of(sourceId), TOMORROW, 3, "10:00"));
        assertThat(created.status()).isEqualTo(201);
        int id = created.json().path("data").path("id").asInt();
        // Waits for exactly three events; a count that stays at any other number fails after 15
        // seconds.
        List<JsonNode> events = awaitEvents(client, zoneId, 3);
        // Only the time suffix of from and to is compared, so the check holds on each of the three
        // days. Every event must point back to this scheduler and its one source.
        assertThat(events).allMatch(e -> e.path("schedulerId").asInt() == id && e.path("from").asText().endsWith("T10:00")
                && e.path("to").asText().endsWith("T11:00") && e.path("sources").get(0).path("sourceId").asInt() == sourceId);
        assertThat(client.get("/webapi/v1/schedulers/" + id).json().path("data").path("sources").get(0).path("sourceId").asInt())
                .isEqualTo(sourceId);

        // The PUT sends the whole body again, now with two occurrences at 12:00, and answers 204
        // with no body.
        assertThat(client.put("/webapi/v1/schedulers/" + id, dailyScheduler(zoneId, List.of(sourceId), TOMORROW, 2, "12:00")).status())
                .isEqualTo(204);
        // Exactly two events, all at 12:00, shows that the old three were replaced rather than
        // kept beside the new ones.
        assertThat(awaitEvents(client, zoneId, 2)).allMatch(e -> e.path("from").asText().endsWith("T12:00"));

        int otherSourceId = musicSource(client);
        // replaceSource is addressed by zone and category, not by scheduler id, and swaps oldSrcId
        // for newSrcId. The scheduler read back afterwards shows the new source.
        assertThat(client.put("/webapi/v1/schedulers/replaceSource/" + zoneId + "?category=MUSIC",
                Map.of("oldSrcId", sourceId, "newSrcId", otherSourceId)).status()).isEqualTo(204);
        assertThat(client.get("/webapi/v1/schedulers/" + id).json().path("data").path("sources").get(0).path("sourceId").asInt())
                .isEqualTo(otherSourceId);

        assertThat(client.delete("/webapi/v1/schedulers/" + id).status()).isEqualTo(204);
        assertThat(client.get("/webapi/v1/schedulers/" + id).status()).isEqualTo(404);
        // A count of 0 waits until the deleted scheduler's events are gone from the zone.
        awaitEvents(client, zoneId, 0);
    }

    @Test
    void overlappingMusicIsRefused() {
        Client client = admin();
        int zoneId = contentZone(client);
        int sourceId = musicSource(client);
        // This scheduler holds 10:00 to 11:00 tomorrow and the day after.
        assertThat(client.post("/webapi/v1/schedulers", dailyScheduler(zoneId, List.of(sourceId), TOMORROW, 2, "10:00")).status()).isEqualTo(201);
        awaitEvents(client, zoneId, 2);

        String check = "/webapi/v1/schedulers/checkOverlap";
        // 10:30 to 11:30 crosses the held hour, so the check answers 409.
        assertThat(client.post(check, dailyScheduler(zoneId, List.of(sourceId), TOMORROW, 1, "10:30")).status()).isEqualTo(409);
        // 11:00 to 12:00 only touches the end of the held slot, and that counts as no overlap.
        assertThat(client.post(check, dailyScheduler(zoneId, List.of(sourceId), TOMORROW, 1, "11:00")).status()).isEqualTo(204);
        // Creating, not just checking, is refused too: starting the day after tomorrow at 10:30
        // hits the second occurrence.
        assertThat(client.post("/webapi/v1/schedulers", dailyScheduler(zoneId, List.of(sourceId), TOMORROW.plusDays(1), 1, "10:30")).status())
                .isEqualTo(409);
        // A weekly period with no weekday has no dates, so nothing overlaps.
        Map<String, Object> weekly = new HashMap<>(dailyScheduler(zoneId, List.of(sourceId), TOMORROW, 3, "10:30"));
        // The day-only fields are removed before the body is turned weekly. The copy into a
        // HashMap is needed because the map from dailyScheduler can't be changed.
        weekly.remove("dailyRecurrencesType");
        weekly.remove("dayEvery");
        weekly.putAll(Map.of("repeatType", "WEEK", "weekEvery", 1));
        // assertTimeoutPreemptively stops the call after 20 seconds, so a check that keeps
        // searching for dates fails the test instead of hanging it.
        assertThat(assertTimeoutPreemptively(Duration.ofSeconds(20), () -> client.post(check, weekly)).status()).isEqualTo(204);
    }

    @Test
    void schedulerRequestsAreChecked() {
        Client client = admin();
        int zoneId = contentZone(client);
        // An empty source list is refused as a malformed request.
        assertThat(client.post("/webapi/v1/schedulers", dailyScheduler(zoneId, List.of(), TOMORROW, 1, "10:00")).status()).isEqualTo(400);
        // A start two days ago is well formed but is refused with 422.
        Map<String, Object> past = dailyScheduler(zoneId, List.of(musicSource(client)), TOMORROW.minusDays(3), 1, "10:00");
        assertThat(client.post("/webapi/v1/schedulers", past).status()).isEqualTo(422);
        Map<String, Object> noCategory = new HashMap<>(dailyScheduler(zoneId, List.of(musicSource(client)), TOMORROW, 1, "10:00"));
        noCategory.remove("category");
        assertThat(client.post("/webapi/v1/schedulers", noCategory).status()).isEqualTo(400);
        // 999999 is an id no test creates, so both calls must find nothing.
        assertThat(client.get("/webapi/v1/schedulers/999999").status()).isEqualTo(404);
        assertThat(client.delete("/webapi/v1/schedulers/999999").status()).isEqualTo(404);
    }

    @Test
    void dayScheduler() {
        Client client = admin();
        // The day scheduler is disabled, with one 12:00 to 13:00 slot and colorId 2; the update
        // below leaves colorId out.
        Answer created = client.post("/webapi/v1/schedulers/dayScheduler", Map.of("name", name("Test day"), "timeSchedulingType", "SPECIFIC_TIME",
                "specificTimes", List.of(Map.of("startTime", "12:00", "endTime", "13:00")), "enabled", false, "colorId", 2));
        assertThat(created.status()).isEqualTo(201);
        // Unlike schedulers, the day scheduler comes back without the data envelope, and so does
        // the list read below.
        int id = created.json().path("id").asInt();
        assertThat(created.json().path("specificTimes").get(0).path("endTime").asText()).isEqualTo("13:00");
        assertThat(list(client.get("/webapi/v1/schedulers/dayScheduler").json())).anyMatch(s -> s.path("id").asInt() == id);

        String path = "/webapi/v1/schedulers/dayScheduler/" + id;
        assertThat(client.put(path, Map.of("name", "Test all day " + id, "timeSchedulingType", "ALL_DAY", "enabled", false)).status()).isEqualTo(204);
        JsonNode read = client.get(path).json();
        assertThat(read.path("timeSchedulingType").asText()).isEqualTo("ALL_DAY");
        // colorId is still 2 even though the PUT left it out, so fields that are not sent keep
        // their values.
        assertThat(read.path("colorId").asInt()).isEqualTo(2);
        // Without name and enabled, the PUT is refused.
        assertThat(client.put(path, Map.of("timeSchedulingType", "ALL_DAY")).status()).isEqualTo(400);
        assertThat(client.get("/webapi/v1/schedulers/dayScheduler/999999").status()).isEqualTo(404);
    }

    @Test
    void eventsAreListedAndTheirEditsNeedALicence() {
        Client client = admin();
        int zoneId = contentZone(client);
        int sourceId = musicSource(client);
        client.post("/webapi/v1/schedulers", dailyScheduler(zoneId, List.of(sourceId), TOMORROW, 3, "08:00"));
        List<JsonNode> events = awaitEvents(client, zoneId, 3);
        String day = TOMORROW.plusDays(1).toString();
        // The source, category and one-day window leave only the middle event: the one at 08:00 on
        // the day after tomorrow.
        JsonNode filtered = client.get("/webapi/v1/events?sourceId=" + sourceId + "&category=MUSIC&from=" + day + "T00:00&to=" + day + "T23:59").json();
        assertThat(list(filtered.path("data"))).singleElement().matches(e -> e.path("from").asText().equals(day + "T08:00"));
        // An unknown zone gives 404 rather than an empty list.
        assertThat(client.get("/webapi/v1/events?zoneId=999999").status()).isEqualTo(404);

        int eventId = events.getFirst().path("id").asInt();
        // Listing exceptions, merge-patching and deleting an event all answer 403 for the admin
        // without a licence.
        assertThat(client.get("/webapi/v1/events/exception?zoneId=" + zoneId).status()).isEqualTo(403);
        assertThat(mergePatch(client, "/webapi/v1/events/" + eventId, "{\"name\": \"Test moved\"}").status()).isEqualTo(403);
        assertThat(client.delete("/webapi/v1/events/" + eventId).status()).isEqualTo(403);
    }
}
