/*
 * Tests template endpoints through the admin client: create, read, replace, merge patch, duplicate
 * and delete. It then schedules a template on a content zone and watches the events that
 * scheduling makes, and checks scheduling targets and clashes. Finally it checks that every
 * template set endpoint answers 403. Helpers build a template with one set holding a music source
 * and a half-hour specific-time scheduler. Zones, sources, names, TOMORROW and awaitEvents come
 * from the base classes.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Templates, scheduling them on a zone, and template sets (outside the licence
 * gate's list).
 */
class TemplatesTest extends SchedulingTestBase {

    /**
     * The end time is the start with ":00" replaced by ":30", so "05:00" gives "05:30"; the
     * scheduler name is made unique by name.
     */
    private static Map<String, Object> templateSet(int sourceId, String time) {
        return Map.of("sources", List.of(Map.of("id", sourceId)), "schedulers", List.of(Map.of("name", name("Test day"),
                "timeSchedulingType", "SPECIFIC_TIME", "colorId", 1,
                "specificTimes", List.of(Map.of("startTime", time, "endTime", time.replace(":00", ":30"))))));
    }

    /**
     * Requires 201 and returns the body, whose id and templateSets the tests read.
     */
    private JsonNode createTemplate(Client client, int sourceId) {
        Answer created = client.post("/webapi/v1/templates", Map.of("name", name("Test template"), "type", "MUSIC",
                "templateSets", List.of(templateSet(sourceId, "05:00"))));
        assertThat(created.status()).isEqualTo(201);
        return created.json();
    }

    @Test
    void createReadChangeDuplicateAndDeleteTemplates() {
        Client client = admin();
        int sourceId = musicSource(client);
        JsonNode template = createTemplate(client, sourceId);
        long id = template.path("id").asLong();
        JsonNode set = template.path("templateSets").get(0);
        assertThat(set.path("sources").get(0).path("id").asInt()).isEqualTo(sourceId);
        assertThat(set.path("schedulers").get(0).path("specificTimes").get(0).path("endTime").asText()).isEqualTo("05:30");
        assertThat(list(client.get("/webapi/v1/templates").json())).anyMatch(t -> t.path("id").asLong() == id);

        // PUT: renamed, the stored set kept by id and a second one added
        Answer updated = client.put("/webapi/v1/templates/" + id, Map.of("name", "Test renamed " + id, "type", "MUSIC",
                "templateSets", List.of(Map.of("id", set.path("id").asLong(), "sources", List.of(Map.of("id", sourceId))),
                        templateSet(sourceId, "06:00"))));
        // The replaced template holds two sets: the kept one and the new one at 06:00.
        assertThat(updated.status()).isEqualTo(200);
        assertThat(updated.json().path("templateSets")).hasSize(2);

        // merge patch: only the members sent change
        Answer patched = mergePatch(client, "/webapi/v1/templates/" + id, "{\"name\": \"Test patched " + id + "\"}");
        assertThat(patched.json().path("name").asText()).isEqualTo("Test patched " + id);
        assertThat(patched.json().path("templateSets")).hasSize(2);

        // Duplicating takes the new name as a query parameter; without it the answer is 400. The
        // copy gets its own id and both sets.
        Answer copy = client.post("/webapi/v1/templates/" + id + "/duplicate?name=Test%20copy%20" + id, "");
        assertThat(copy.status()).isEqualTo(201);
        assertThat(copy.json().path("id").asLong()).isNotEqualTo(id);
        assertThat(copy.json().path("templateSets")).hasSize(2);
        assertThat(client.post("/webapi/v1/templates/" + id + "/duplicate", "").status()).isEqualTo(400);

        assertThat(client.delete("/webapi/v1/templates/" + id).status()).isEqualTo(200);
        assertThat(client.get("/webapi/v1/templates/" + id).status()).isEqualTo(404);
    }

    @Test
    void scheduleExceptRescheduleAndUnscheduleTemplate() {
        Client client = admin();
        int zoneId = contentZone(client);
        long id = createTemplate(client, musicSource(client)).path("id").asLong();
        String base = "/webapi/v1/templates/" + id;
        Map<String, Object> period = Map.of("startOn", TOMORROW.toString(), "endOnType", "END_BY_DATE",
                "endOn", TOMORROW.plusDays(3).toString(), "repeatType", "DAY", "dailyRecurrencesType", "DAYS", "dayEvery", 1);

        // A daily period from TOMORROW to TOMORROW+3 gives four events, each tied to the template.
        assertThat(client.post(base + "/scheduleOn/" + zoneId, period).status()).isEqualTo(201);
        assertThat(awaitEvents(client, zoneId, 4)).allMatch(e -> e.path("templateId").asLong() == id);
        assertThat(client.get(base).json().path("usedInZones").get(0).path("zone").path("id").asInt()).isEqualTo(zoneId);

        // A day exception on TOMORROW+1 removes that day's event and leaves three.
        assertThat(client.post(base + "/createDayException/" + zoneId + "?exceptionDate=" + TOMORROW.plusDays(1), "").status()).isEqualTo(201);
        assertThat(awaitEvents(client, zoneId, 3)).noneMatch(e -> e.path("from").asText().startsWith(TOMORROW.plusDays(1).toString()));

        // a new period every second day, the day exception kept
        Map<String, Object> everySecondDay = Map.of("startOn", TOMORROW.toString(), "endOnType", "END_BY_OCCURENCIES",
                "maxOccurencies", 3, "repeatType", "DAY", "dailyRecurrencesType", "DAYS", "dayEvery", 2);
        // Every second day with three occurrences gives TOMORROW, +2 and +4; the kept exception on
        // +1 falls on none of them, so three events remain.
        assertThat(client.post(base + "/rescheduleOn/" + zoneId + "?keepexceptions=true", everySecondDay).status()).isEqualTo(204);
        assertThat(awaitEvents(client, zoneId, 3)).extracting(e -> e.path("from").asText().substring(0, 10))
                .containsExactlyInAnyOrder(TOMORROW.toString(), TOMORROW.plusDays(2).toString(), TOMORROW.plusDays(4).toString());

        assertThat(client.post(base + "/unscheduleOn/" + zoneId, "").status()).isEqualTo(204);
        awaitEvents(client, zoneId, 0);
        // The zone leaves usedInZones only after the unschedule takes effect, so this is polled
        // for up to 5 seconds.
        await().atMost(Duration.ofSeconds(5)).until(() -> client.get(base).json().path("usedInZones").isEmpty());

        assertThat(client.post(base + "/scheduleOn/" + zoneId, period).status()).isEqualTo(201);
        awaitEvents(client, zoneId, 4);
        // DELETE on unschedule also removes the template, which then reads 404, and the zone's
        // events go with it.
        assertThat(client.delete(base + "/unschedule").status()).isEqualTo(204);
        assertThat(client.get(base).status()).isEqualTo(404);
        awaitEvents(client, zoneId, 0);
    }

    /**
     * Working-day scheduling with 25 occurrences holds the zone on each of those days; a single
     * event of a second template on the 25th working day must clash with 409.
     */
    @Test
    void aTemplateIsNotScheduledOnAnotherOnesWorkingDay() {
        Client client = admin();
        int zoneId = contentZone(client);
        int sourceId = musicSource(client);
        long first = createTemplate(client, sourceId).path("id").asLong();
        long second = createTemplate(client, sourceId).path("id").asLong();
        assertThat(client.post("/webapi/v1/templates/" + first + "/scheduleOn/" + zoneId, Map.of("startOn", TOMORROW.toString(),
                "endOnType", "END_BY_OCCURENCIES", "maxOccurencies", 25, "repeatType", "DAY", "dailyRecurrencesType", "WORKING_DAYS"))
                .status()).isEqualTo(201);
        // The 25th working day lies past the days whose events are made already.
        LocalDate last = TOMORROW.minusDays(1);
        // Counts Monday to Friday (ISO values 1 to 5) from TOMORROW until 25; if TOMORROW is a
        // Monday, the 25th working day is the Friday at TOMORROW+32.
        for (int count = 0; count < 25; ) {
            last = last.plusDays(1);
            count += last.getDayOfWeek().getValue() <= 5 ? 1 : 0;
        }
        Answer clash = client.post("/webapi/v1/templates/" + second + "/scheduleOn/" + zoneId, Map.of("startOn", last.toString(),
                "endOnType", "END_BY_OCCURENCIES", "maxOccurencies", 1, "repeatType", "NONE"));
        assertThat(clash.status()).as(clash.text()).isEqualTo(409);
        // Unscheduling the first template leaves the zone free for the other tests.
        assertThat(client.post("/webapi/v1/templates/" + first + "/unscheduleOn/" + zoneId, "").status()).isEqualTo(204);
    }

    /**
     * A PHYSICAL zone is refused with 422, and an unknown zone or template answers 404.
     */
    @Test
    void schedulingChecksItsTargets() {
        Client client = admin();
        long id = createTemplate(client, musicSource(client)).path("id").asLong();
        Map<String, Object> period = Map.of("startOn", TOMORROW.toString(), "endOnType", "NO_END", "repeatType", "NONE");
        int physical = client.post("/webapi/v1/zones?type=PHYSICAL", Map.of("name", name("Test hall"), "parentZoneId", 1))
                .json().path("data").path("id").asInt();
        assertThat(client.post("/webapi/v1/templates/" + id + "/scheduleOn/" + physical, period).status()).isEqualTo(422);
        assertThat(client.post("/webapi/v1/templates/" + id + "/scheduleOn/999999", period).status()).isEqualTo(404);
        assertThat(client.post("/webapi/v1/templates/999999/scheduleOn/" + contentZone(client), period).status()).isEqualTo(404);
        assertThat(client.get("/webapi/v1/templates/999999").status()).isEqualTo(404);
    }

    @Test
    void templateSetsNeedALicence() {
        Client client = admin();
        long id = createTemplate(client, musicSource(client)).path("id").asLong();
        String sets = "/webapi/v1/templateSets";
        // Every template set call must answer 403, whether it lists, reads, creates, replaces or
        // deletes a set or reads its sources or schedulers; the bodies name a real template id.
        assertThat(List.of(client.get(sets), client.get(sets + "/1"), client.post(sets, Map.of("templateId", id)),
                client.put(sets + "/1", Map.of("templateId", id)), client.delete(sets + "/1"),
                client.get(sets + "/1/sources"), client.get(sets + "/1/schedulers")))
                .allMatch(answer -> answer.status() == 403);
    }
}
