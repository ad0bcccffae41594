// Stand-in for the push-message service (the HTTP send endpoint of Google Cloud Messaging) that
// 003_dagr's Listener posts build notifications to; it runs on this machine and records what it gets.
package com.dortedex.aam.stubs.push;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Push-message service stand-in. It listens on this machine at /gcm/send, records
 * the key of each request's "Authorization: key=..." header with its JSON body, and answers as
 * the service does: 401 without a key, 400 for a body that is not JSON or lacks "to" or "data",
 * else 200 with {"message_id": n}. Run it with `mvn -f stubs/push compile exec:java` (port 8099,
 * or the first argument).
 */
public final class PushStandIn {

    /** One request as received: the key from its Authorization header ("" if none) and its body. */
    public record Received(String key, String body) { }

    private static final String PATH = "/gcm/send";
    private static final String KEY_PREFIX = "key=";

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final AtomicLong messageIds = new AtomicLong();
    private final HttpServer server;

    public PushStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, this::handle);
    }

    public void start() {
        server.start();
        System.out.println("[push] stand-in listening on http://localhost:" + port() + PATH);
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every request received so far, oldest first. */
    public List<Received> received() {
        return List.copyOf(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String key = authorization != null && authorization.startsWith(KEY_PREFIX)
                ? authorization.substring(KEY_PREFIX.length()) : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Received(key, body));
        System.out.println("[push] received key '" + key + "': " + body);

        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "text/plain", "Method not allowed");
        } else if (key.isBlank()) {
            respond(exchange, 401, "text/plain", "Unauthorized");
        } else {
            JsonNode message;
            try {
                message = mapper.readTree(body);
            } catch (JsonProcessingException e) {
                respond(exchange, 400, "text/plain", "JSON_PARSING_ERROR: " + e.getOriginalMessage());
                return;
            }
            // This stub needs both "to" and "data", unlike Google Cloud Messaging, which also
            // takes "registration_ids" in place of "to" and accepts a message without "data".
            if (message == null || !message.hasNonNull("to") || !message.has("data")) {
                respond(exchange, 400, "text/plain", "Missing \"to\" or \"data\" field");
            } else {
                respond(exchange, 200, "application/json", "{\"message_id\":" + messageIds.incrementAndGet() + "}");
            }
        }
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new PushStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8099).start();
    }
}
