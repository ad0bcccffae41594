/*
 * Drives one of today's scheduled events through the agenda endpoints and checks each step both in
 * the agenda JSON and in aam_session rows. The main test creates an all-day scheduler with two
 * music sources and waits for its event to appear. It then selects sources by position, starts,
 * switches, stops and restarts the event. The other test covers a missing date, a far-future date
 * and an unknown session.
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The agenda of a day, and starting, switching and stopping a scheduled event, each command
 * answered by the engine stand-in before the call returns.
 */
class AgendaTest extends SchedulingTestBase {

    /**
     * Gives direct reads of aam_session, so the tests can check what the engine really holds and
     * not only what the agenda reports.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Fetches today's full agenda and returns this scheduler's entry, or null while it is not
     * there yet; the await below relies on that null.
     */
    private JsonNode agendaItem(Client client, int schedulerId) {
        Answer agenda = client.get("/webapi/v1/agenda?date=" + LocalDate.now());
        assertThat(agenda.status()).isEqualTo(200);
        return list(agenda.json()).stream().filter(item -> item.path("schedulerId").asInt() == schedulerId).findFirst().orElse(null);
    }

    @Test
    void startSwitchAndStopAnEvent() {
        Client client = admin();
        int zoneId = contentZone(client);
        int first = musicSource(client);
        int second = musicSource(client);
        // all day today, started by hand
        Answer created = client.post("/webapi/v1/schedulers", Map.of("name", name("Test agenda"), "zoneId", zoneId, "category", "MUSIC",
                "sources", List.of(Map.of("sourceId", first), Map.of("sourceId", second)), "startOn", LocalDate.now().toString(),
                "repeatType", "NONE", "endOnType", "NO_END", "timeSchedulingType", "ALL_DAY", "colorId", 1, "autostart", false));
        // The created scheduler's id sits under data.id in the answer; agenda items point back to
        // it through schedulerId.
        int schedulerId = created.json().path("data").path("id").asInt();
        // The event is not always on the agenda right after creation, so the test polls for up to
        // 15 seconds.
        await().atMost(Duration.ofSeconds(15)).until(() -> agendaItem(client, schedulerId) != null);
        JsonNode item = agendaItem(client, schedulerId);
        assertThat(item.path("status").asText()).isEqualTo("READY");
        String event = "/webapi/v1/agenda/" + item.path("eventId").asInt();

        // no source selected yet: the engine finds nothing to play
        assertThat(client.post(event + "/start", "").status()).isEqualTo(400);
        // Source positions count from 1 in the order the sources were given, so -1 is refused, 2
        // picks second and, further down, 1 picks first.
        assertThat(client.post(event + "/selectsource/-1", "").status()).isEqualTo(400);
        assertThat(client.post(event + "/selectsource/2", "").status()).isEqualTo(200);
        assertThat(client.post(event + "/start", "").status()).isEqualTo(200);
        item = agendaItem(client, schedulerId);
        assertThat(item.path("status").asText()).isEqualTo("PLAYING");
        assertThat(list(item.path("sources"))).filteredOn(s -> s.path("active").asBoolean())
                .extracting(s -> s.path("sourceId").asInt()).containsExactly(second);
        int sessionId = item.path("sessionId").asInt();
        // The session's source column must match the chosen source, not just the agenda's flag.
        assertThat(jdbc.queryForObject("select sourceid from aam_session where id = ?", Integer.class, sessionId)).isEqualTo(second);

        // another source on the playing event: the engine ends the running one, the event plays one source
        assertThat(client.post(event + "/selectsource/1", "").status()).isEqualTo(200);
        assertThat(client.post(event + "/start", "").status()).isEqualTo(200);
        sessionId = agendaItem(client, schedulerId).path("sessionId").asInt();
        // Every session sharing the event's propid is read, so containsExactly also proves the
        // session of the earlier source is gone.
        assertThat(jdbc.queryForList("select sourceid from aam_session where propid = (select propid from aam_session where id = ?)",
                Integer.class, sessionId)).containsExactly(first);

        assertThat(client.post(event + "/stop", "").status()).isEqualTo(200);
        // Stopping deletes the session row outright, and the event goes back to READY.
        assertThat(jdbc.queryForObject("select count(*) from aam_session where id = ?", Integer.class, sessionId)).isZero();
        assertThat(agendaItem(client, schedulerId).path("status").asText()).isEqualTo("READY");

        assertThat(client.post(event + "/start", "").status()).isEqualTo(200);
        int restarted = agendaItem(client, schedulerId).path("sessionId").asInt();
        // stopSession takes a session id, not an event id, which is why the restarted session's id
        // is used here.
        assertThat(client.post("/webapi/v1/agenda/" + restarted + "/stopSession", "").status()).isEqualTo(200);
        assertThat(jdbc.queryForObject("select count(*) from aam_session where id = ?", Integer.class, restarted)).isZero();
    }

    @Test
    void agendaRequestsAreChecked() {
        Client client = admin();
        // The date parameter is required, so leaving it out gives 400.
        assertThat(client.get("/webapi/v1/agenda").status()).isEqualTo(400);
        // A date five years ahead gives an empty array, not an error.
        assertThat(client.get("/webapi/v1/agenda?date=" + LocalDate.now().plusYears(5)).json()).isEmpty();
        // An unknown session id gives 404, not 400.
        assertThat(client.post("/webapi/v1/agenda/999999/stopSession", "").status()).isEqualTo(404);
    }
}
