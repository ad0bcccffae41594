/*
 * Tests that server-pushed STOMP messages reach WebSocket subscribers. Each test opens a session
 * through connect, which sends a bearer token in the STOMP CONNECT headers. Then subscribe
 * collects each frame, parsed as JSON, in a queue for its topic, and returns only once the
 * server's user registry lists the subscription. Tests change rows through JdbcTemplate or call
 * the clock producer, then poll the queue for the expected message. Two tests cover refusal: a
 * CONNECT without a token, and a digest-signed handshake on the operational endpoint that fails
 * with 403 without a licence, for which the test builds the digest Authorization header itself.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.dortedex.aam.admin.ServerTestBase;
import com.dortedex.aam.admin.notification.ClockNotificationProducer;
import com.fasterxml.jackson.databind.JsonNode;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.simp.stomp.ConnectionLostException;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * Live notifications over STOMP. A database change reaches the subscribers of its
 * producer's topic through PgListener; the clock producer sends the server time.
 */
class LiveNotificationsTest extends ServerTestBase {

    /**
     * Writes rows straight into the database; the tests expect these writes alone to produce the
     * messages.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Lets subscribe wait until the server has registered the subscription, so a message published
     * right afterwards is not lost.
     */
    @Autowired
    private SimpUserRegistry simpUserRegistry;

    /**
     * Called directly so the clock message is sent on demand inside the test.
     */
    @Autowired
    private ClockNotificationProducer clockProducer;

    /**
     * A new client is made per call; the handshake headers go into the HTTP upgrade request and
     * the STOMP headers into the CONNECT frame. The future is awaited for at most 10 seconds, and
     * a refused connection comes out of get as an ExecutionException, which
     * connectWithoutTokenIsRefused relies on.
     */
    private StompSession connect(String endpoint, WebSocketHttpHeaders handshake, StompHeaders connect) throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        return client.connectAsync("ws://localhost:" + port + endpoint, handshake, connect, new StompSessionHandlerAdapter() { })
                .get(10, TimeUnit.SECONDS);
    }

    /**
     * The token is the admin client's access-token cookie, sent as a bearer Authorization header
     * in the STOMP CONNECT frame rather than in the WebSocket handshake.
     */
    private StompSession connectAsAdmin() throws Exception {
        StompHeaders connect = new StompHeaders();
        connect.add("Authorization", "Bearer " + admin().cookie("access-token"));
        return connect("/stomp/notifications", new WebSocketHttpHeaders(), connect);
    }

    /**
     * Payloads are requested as raw bytes and parsed here as UTF-8 JSON. The queue is unbounded
     * and is filled on the client's receiving thread, and tests read it with a timed poll.
     */
    private BlockingQueue<JsonNode> subscribe(StompSession session, String topic) {
        BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();
        session.subscribe(topic, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return byte[].class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                messages.add(readJson(new String((byte[]) payload, StandardCharsets.UTF_8)));
            }
        });
        // Subscribing is asynchronous; without this wait a notification fired right after could be
        // sent before the server knows the subscriber. Awaitility throws if no matching
        // subscription appears within 10 seconds.
        await().atMost(Duration.ofSeconds(10)).until(() ->
                !simpUserRegistry.findSubscriptions(s -> s.getDestination().equals(topic)).isEmpty());
        return messages;
    }

    /**
     * Wraps the checked parse exception so it can be thrown from handleFrame, which declares none.
     */
    private static JsonNode readJson(String text) {
        try {
            return JSON.readTree(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks two paths in one session: an insert into aam_user_notify must arrive as an "update"
     * message whose first param asks for a reload, and a direct clock call must bring a non-blank
     * localDateTime.
     */
    @Test
    void databaseChangeAndClockReachSubscribers() throws Exception {
        StompSession session = connectAsAdmin();
        BlockingQueue<JsonNode> userNotify = subscribe(session, "/topic/usernotify");
        BlockingQueue<JsonNode> clock = subscribe(session, "/topic/clock");

        jdbc.update("insert into aam_user_notify(type) values (0)");
        JsonNode message = userNotify.poll(15, TimeUnit.SECONDS);
        assertThat(message).isNotNull();
        assertThat(message.path("method").asText()).isEqualTo("update");
        assertThat(message.path("params").get(0).path("reloadNeeded").asBoolean()).isTrue();

        clockProducer.fireClockNotification();
        JsonNode time = clock.poll(10, TimeUnit.SECONDS);
        assertThat(time).isNotNull();
        assertThat(time.path("params").path("localDateTime").asText()).isNotBlank();
        session.disconnect();
    }

    /**
     * Creates a content zone and a net source over REST, links them only in the database, and
     * waits for a contentzone message that marks that zone as UPDATED.
     */
    @Test
    void zoneSourceChangeReachesItsContentZone() throws Exception {
        Client admin = admin();
        int zone = ZonesTest.create(admin, "CONTENT", Map.of("name", "Test notified zone"));
        int source = admin.post("/webapi/v1/sources", Map.of("name", "Test notified source " + zone, "sourceType", "NET_SOURCE",
                "category", "MUSIC", "netSource", Map.of("url", "http://radio.example/stream", "buffer", 2))).json().path("data").path("id").asInt();
        StompSession session = connectAsAdmin();
        BlockingQueue<JsonNode> contentZone = subscribe(session, "/topic/contentzone");
        // The zone's and source's own events are over before the change.
        await().pollDelay(Duration.ofSeconds(3)).until(() -> true);
        // Clearing drops messages queued by the zone and source creation, so a match below can
        // only come from the link insert.
        contentZone.clear();
        // Inserts one link row for each property row whose objecttype is the zone code and whose
        // objectid is this zone, tying the source to the zone without the API.
        jdbc.update("insert into aam_prop_source (propid, sourceid) select id, ? from aam_prop where objecttype = ? and objectid = ?",
                source, NetspkEAamPropType.ZONE.getCode(), zone);
        // Reads one message per second and discards any that carry no item with the zone's id and
        // action UPDATED; fails after 15 seconds.
        await().atMost(Duration.ofSeconds(15)).until(() -> {
            JsonNode message = contentZone.poll(1, TimeUnit.SECONDS);
            return message != null && list(message.path("params")).stream().anyMatch(item ->
                    item.path("data").path("id").asInt() == zone && item.path("action").asText().equals("UPDATED"));
        });
        session.disconnect();
        admin.delete("/webapi/v1/zones/" + zone);
        admin.delete("/webapi/v1/sources/" + source);
    }

    @Test
    void accessoryControlChangeReachesItsAccessory() throws Exception {
        // RETURNING gives the new accessory's id in the same statement.
        int accessory = jdbc.queryForObject("insert into aam_dev_accessory (name) values ('Test notified button') returning id", Integer.class);
        StompSession session = connectAsAdmin();
        BlockingQueue<JsonNode> accessories = subscribe(session, "/topic/accessory");
        await().pollDelay(Duration.ofSeconds(3)).until(() -> true);
        accessories.clear();
        // A new control row for the accessory must raise an UPDATED event for the accessory
        // itself.
        jdbc.update("insert into aam_dev_accessory_control (accessoryid, name) values (?, 'Test control')", accessory);
        try {
            await().atMost(Duration.ofSeconds(15)).until(() -> {
                JsonNode message = accessories.poll(1, TimeUnit.SECONDS);
                return message != null && list(message.path("params")).stream().anyMatch(item ->
                        item.path("data").path("id").asInt() == accessory && item.path("action").asText().equals("UPDATED"));
            });
        } finally {
            // Cleanup runs whether or not the wait succeeds; the control row, keyed by the
            // accessory id, is deleted before its accessory.
            session.disconnect();
            jdbc.update("delete from aam_dev_accessory_control where accessoryid = ?", accessory);
            jdbc.update("delete from aam_dev_accessory where id = ?", accessory);
        }
    }

    /**
     * With no Authorization header in CONNECT the server drops the connection, which the future
     * reports as an ExecutionException caused by ConnectionLostException.
     */
    @Test
    void connectWithoutTokenIsRefused() {
        assertThatThrownBy(() -> connect("/stomp/notifications", new WebSocketHttpHeaders(), new StompHeaders()))
                .isInstanceOf(ExecutionException.class).hasCauseInstanceOf(ConnectionLostException.class);
    }

    /**
     * Enables the site API with a digest user, gets a challenge from a plain GET on the endpoint,
     * answers it in the WebSocket handshake and expects 403. The finally block disables the site
     * API again so later tests find it off.
     */
    @Test
    void operationalEndpointNeedsLicence() throws Exception {
        Client admin = admin();
        String patch = "application/merge-patch+json";
        String user = "testnotify";
        admin.send("PATCH", "/webapi/v1/globalSettings/siteApi", patch, HttpRequest.BodyPublishers.ofString(
                "{\"enabled\":true,\"username\":\"" + user + "\",\"password\":\"testsecret\"}"));
        try {
            String path = "/api/v1.1/notifications";
            // An unauthenticated GET answers 401 with the WWW-Authenticate challenge that carries
            // realm and nonce.
            HttpResponse<String> challenge = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
            assertThat(challenge.statusCode()).isEqualTo(401);
            WebSocketHttpHeaders handshake = new WebSocketHttpHeaders();
            handshake.add("Authorization", digest(challenge.headers().firstValue("WWW-Authenticate").orElseThrow(),
                    user, "testsecret", path));
            // The digest user is signed in, but without a licence the gate refuses the handshake.
            assertThatThrownBy(() -> connect(path, handshake, new StompHeaders())).hasStackTraceContaining("server [403]");
        } finally {
            admin.send("PATCH", "/webapi/v1/globalSettings/siteApi", patch, HttpRequest.BodyPublishers.ofString("{\"enabled\":false}"));
        }
    }

    /**
     * The Authorization header answering a digest challenge (qop auth) for a GET of uri.
     */
    private static String digest(String challenge, String user, String password, String uri) {
        Map<String, String> fields = new HashMap<>();
        // Collects key="value" pairs from the challenge; only quoted values are captured.
        Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(challenge);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        String realm = fields.get("realm");
        String nonce = fields.get("nonce");
        String cnonce = "0a4f113b";
        // response = MD5(HA1:nonce:nc:cnonce:auth:HA2), with HA1 = MD5(user:realm:password) and
        // HA2 = MD5(GET:uri); nc stays 00000001 and the cnonce is constant, which is enough for
        // one request per challenge.
        String response = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":00000001:" + cnonce + ":auth:"
                + md5("GET:" + uri));
        return "Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", qop=auth, nc=00000001, cnonce=\"%s\", response=\"%s\""
                .formatted(user, realm, nonce, uri, cnonce, response);
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 makes the hash a positive number, and %032x pads it with leading zeros to
            // 32 hex digits; a hash starting with byte 0x0f would otherwise lose its first zero.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
