/*
 * Tests user notifications, the event log and auto update against the running server. REST calls
 * are made as admin, and direct SQL through JdbcTemplate seeds or removes rows. A user's
 * notification list leaves out what that user has confirmed and the types that user has
 * unsubscribed from. Auto update is patched with merge-patch JSON, and a POST triggers a check
 * that is recorded in aam_update_history.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * User notifications (one raised by the engine stand-in), the event log and auto update
 * (answered by the engine stand-in).
 */
class NotificationsEventLogAutoUpdateTest extends ServerTestBase {

    private static final String MERGE_PATCH = "application/merge-patch+json";

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Inserts a notification of the given type and returns the generated id through "returning
     * id".
     */
    private long notify(int type) {
        return jdbc.queryForObject("insert into aam_user_notify(type) values (?) returning id", Long.class, type);
    }

    /**
     * Asserts 200 first, so a failed request reports its status rather than an empty list.
     */
    private static List<Long> notificationIds(Answer answer) {
        assertThat(answer.status()).isEqualTo(200);
        return list(answer.json().path("notifications")).stream().map(n -> n.path("id").asLong()).toList();
    }

    @Test
    void listAndConfirmNotification() {
        Client admin = admin();
        // The engine stand-in raised it when it added its speaker (in the same transaction); an
        // earlier run's confirmation is taken back.
        long id = ((Number) standInRow("select n.id from aam_user_notify n join aam_dev d on d.xmin = n.xmin"
                + " where d.name like '% speaker' and d.type = 1 order by n.id").get("id")).longValue();
        jdbc.update("delete from aam_user_notify_confirm where notifyid = ?", id);
        JsonNode listed = list(admin.get("/webapi/v1/notifications").json().path("notifications")).stream()
                .filter(n -> n.path("id").asLong() == id).findFirst().orElseThrow();
        assertThat(listed.path("type").asText()).isEqualTo("DEV_SCREENING");

        // A POST with an empty body confirms the notification; after the 204 the admin list no
        // longer holds this id.
        assertThat(admin.post("/webapi/v1/notifications/" + id, "").status()).isEqualTo(204);
        assertThat(notificationIds(admin.get("/webapi/v1/notifications"))).doesNotContain(id);
    }

    @Test
    void ownUnsubscriptionHidesButOtherUsersConfirmationsDoNot() {
        Client admin = admin();
        int adminId = jdbc.queryForObject("select id from aam_user where username = 'admin'", Integer.class);
        long update = notify(0);
        long screening = notify(1);
        // A confirmation stored under another user id (adminId + 1000) must not hide the update
        // notification from admin.
        jdbc.update("insert into aam_user_notify_confirm(userid, notifyid) values (?, ?)", adminId + 1000, update);
        // Admin unsubscribes from type 1, so the type 1 notification must disappear from admin's
        // list while the type 0 one stays.
        long unsubscribe = jdbc.queryForObject("insert into aam_user_notify_unsubscribe(userid, type) values (?, 1) returning id",
                Long.class, adminId);
        try {
            assertThat(notificationIds(admin.get("/webapi/v1/notifications"))).contains(update).doesNotContain(screening);
        } finally {
            // Removed in finally so this unsubscription cannot hide type 1 notifications from
            // other tests.
            jdbc.update("delete from aam_user_notify_unsubscribe where id = ?", unsubscribe);
        }
    }

    @Test
    void confirmOfUnknownOrMalformedId() {
        Client admin = admin();
        long before = jdbc.queryForObject("select count(*) from aam_user_notify_confirm", Long.class);
        // An unknown id still gets 204 but adds no confirmation row, as the unchanged count shows.
        assertThat(admin.post("/webapi/v1/notifications/987654321", "").status()).isEqualTo(204);
        assertThat(jdbc.queryForObject("select count(*) from aam_user_notify_confirm", Long.class)).isEqualTo(before);
        // A non-numeric id fails with 400.
        assertThat(admin.post("/webapi/v1/notifications/abc", "").status()).isEqualTo(400);
    }

    @Test
    void eventLogNeedsLicence() {
        assertThat(admin().get("/webapi/v1/eventLogs").status()).isEqualTo(403);
        // Without a session the answer is 401, so the 403 above comes from the licence gate after
        // sign-in.
        assertThat(new Client().get("/webapi/v1/eventLogs").status()).isEqualTo(401);
    }

    @Test
    void setPeriodAndCheckNow() {
        Client admin = admin();
        Answer patched = admin.send("PATCH", "/webapi/v1/autoUpdate", MERGE_PATCH, HttpRequest.BodyPublishers.ofString("{\"period\":\"WEEKLY\"}"));
        assertThat(patched.status()).isEqualTo(200);
        // ERROR (4) is left alone by the updater, so ACTUAL below is its answer to this check.
        jdbc.update("update auto_updates set status = 4");
        // Counts the history rows with specificevent 51 before the check; the check must add
        // exactly one.
        long logged = jdbc.queryForObject("select count(*) from aam_update_history where specificevent = 51", Long.class);

        Answer checked = admin.post("/webapi/v1/autoUpdate", "");
        assertThat(checked.status()).isEqualTo(200);
        assertThat(checked.json().path("status").asText()).isEqualTo("ACTUAL");
        assertThat(checked.json().path("period").asText()).isEqualTo("WEEKLY");
        // The GET must equal the POST's answer field for field, so the result of the check is
        // stored.
        assertThat(admin.get("/webapi/v1/autoUpdate").json()).isEqualTo(checked.json());
        assertThat(jdbc.queryForObject("select count(*) from aam_update_history where specificevent = 51", Long.class))
                .isEqualTo(logged + 1);
    }

    @Test
    void invalidPeriodPatches() {
        Client admin = admin();
        // An empty patch is refused, and parameterErrors names period.
        Answer missing = admin.send("PATCH", "/webapi/v1/autoUpdate", MERGE_PATCH, HttpRequest.BodyPublishers.ofString("{}"));
        assertThat(missing.status()).isEqualTo(400);
        assertThat(missing.json().path("error").path("parameterErrors").get(0).path("parameter").asText()).isEqualTo("period");
        // HOURLY is refused as a period with 400.
        assertThat(admin.send("PATCH", "/webapi/v1/autoUpdate", MERGE_PATCH, HttpRequest.BodyPublishers.ofString("{\"period\":\"HOURLY\"}"))
                .status()).isEqualTo(400);
        // admin.patch sends plain JSON, which is refused with 415: this endpoint takes only the
        // merge-patch type.
        assertThat(admin.patch("/webapi/v1/autoUpdate", Map.of("period", "DAILY")).status()).isEqualTo(415);
    }
}
