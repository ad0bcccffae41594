/*
 * Shared helpers for the scheduling tests: unique names from a clock-seeded counter, a fresh
 * content zone and music source per call, the body of a daily music scheduler, and a poll for the
 * zone's events. Tests create the zone and source first, post the scheduler body, then call
 * awaitEvents. The poll is needed because events appear only once the engine has expanded the
 * scheduler.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What the scheduling jobs (templates, schedulers, events, agenda) set up through the API: a
 * content zone and a music source of their own, and the wait for the events that the engine
 * stand-in expands from a scheduler.
 */
abstract class SchedulingTestBase extends ServerTestBase {

    /**
     * Seeded from System.nanoTime so that separate runs against one database start at different
     * numbers; incrementAndGet keeps names unique across threads.
     */
    private static final AtomicLong NAMES = new AtomicLong(System.nanoTime());

    /**
     * Fixed when the class loads, so every test in a run uses the same date, even across midnight.
     */
    protected static final LocalDate TOMORROW = LocalDate.now().plusDays(1);

    static String name(String prefix) {
        // Each call gives the next number, for example "Test zone" followed by the counter value.
        return prefix + " " + NAMES.incrementAndGet();
    }

    int contentZone(Client client) {
        Answer zone = client.post("/webapi/v1/zones?type=CONTENT", Map.of("name", name("Test zone")));
        // Asserting 201 first fails the test at once, instead of returning 0 from the missing id
        // path.
        assertThat(zone.status()).isEqualTo(201);
        return zone.json().path("data").path("id").asInt();
    }

    int musicSource(Client client) {
        Answer source = client.post("/webapi/v1/sources", Map.of("name", name("Test radio"), "sourceType", "NET_SOURCE",
                "category", "MUSIC", "netSource", Map.of("url", "http://radio.example/stream", "buffer", 2)));
        assertThat(source.status()).isEqualTo(201);
        return source.json().path("data").path("id").asInt();
    }

    /**
     * A daily music scheduler from the date given, count times at the time given (HH:mm, one hour).
     */
    static Map<String, Object> dailyScheduler(int zoneId, List<Integer> sourceIds, LocalDate startOn, int count, String time) {
        // The end is the start hour plus one, with the minutes kept: for example, 10:30 gives
        // 11:30. The start hour must therefore be at most 22.
        String end = String.format("%02d:%s", Integer.parseInt(time.substring(0, 2)) + 1, time.substring(3));
        // Map.ofEntries is used because there are more than ten entries. The result can't be
        // changed, so tests that edit it copy it into a HashMap first; END_BY_OCCURENCIES with
        // maxOccurencies makes the scheduler stop after count days.
        return Map.ofEntries(Map.entry("name", name("Test sched")), Map.entry("zoneId", zoneId), Map.entry("category", "MUSIC"),
                Map.entry("sources", sourceIds.stream().map(id -> Map.of("sourceId", id)).toList()),
                Map.entry("startOn", startOn.toString()), Map.entry("repeatType", "DAY"), Map.entry("dailyRecurrencesType", "DAYS"),
                Map.entry("dayEvery", 1), Map.entry("endOnType", "END_BY_OCCURENCIES"), Map.entry("maxOccurencies", count),
                Map.entry("timeSchedulingType", "SPECIFIC_TIME"), Map.entry("colorId", 1),
                Map.entry("specificTimes", List.of(Map.of("startTime", time, "endTime", end))));
    }

    /**
     * The zone's events (default window: a week back and ahead) once there are count of them.
     */
    List<JsonNode> awaitEvents(Client client, int zoneId, int count) {
        // Polls until the listed count equals count exactly, and throws after 15 seconds. The list
        // is then fetched again because until yields only a boolean.
        await().atMost(Duration.ofSeconds(15)).until(() -> list(client.get("/webapi/v1/events?zoneId=" + zoneId).json().path("data")).size() == count);
        return list(client.get("/webapi/v1/events?zoneId=" + zoneId).json().path("data"));
    }

    Answer mergePatch(Client client, String path, String body) {
        // The body is sent as a raw string with the merge-patch content type, not serialised from
        // a map.
        return client.send("PATCH", path, "application/merge-patch+json", HttpRequest.BodyPublishers.ofString(body));
    }
}
