package com.dortedex.aam.admin;

import static org.awaitility.Awaitility.await;

import com.dortedex.aam.stubs.engine.EngineStandIn;
import com.dortedex.aam.stubs.iam.IamStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the whole server against the test database (aampro_test, made by scripts/postgres.sh, or the
 * one the system property test.db names), with
 * the IAM and engine stand-ins of stubs/ started once per test JVM, and calls it over HTTP as its
 * clients do.
 */
@SpringBootTest(classes = ApplicationMain.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServerTestBase {

    protected static final String DB_URL = "jdbc:postgresql://localhost:5432/" + System.getProperty("test.db", "aampro_test");

    /**
     * One shared mapper for request bodies and for parsing responses in all tests.
     */
    protected static final ObjectMapper JSON = new ObjectMapper();

    /**
     * One client for the whole JVM; each Client object only adds its own cookies and headers on
     * top of it.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Set while the class loads, which happens before Spring reads the dynamic properties, so the
     * IAM URL below always has a real port.
     */
    private static final int IAM_PORT = startStandIns();

    @LocalServerPort
    protected int port;

    @Autowired
    private JdbcTemplate database;

    @DynamicPropertySource
    static void standInSettings(DynamicPropertyRegistry registry) {
        registry.add("app.iam.url", () -> "http://localhost:" + IAM_PORT);
        registry.add("spring.datasource.jdbc-url", () -> DB_URL);
    }

    private static int startStandIns() {
        try (ServerSocket socket = new ServerSocket(0)) {
            int iamPort = socket.getLocalPort();
            socket.close();
            // Runs on the class-loading thread, so class loading waits until this call returns;
            // the engine below gets its own thread instead.
            IamStandIn.main(new String[]{String.valueOf(iamPort)});
            // The engine gets the same DB_URL, so it writes to the database the server reads.
            Thread engine = new Thread(() -> EngineStandIn.main(new String[]{DB_URL, "aam", "aam"}), "engine-stand-in");
            // As a daemon, this thread does not keep the JVM alive once the tests end.
            engine.setDaemon(true);
            engine.start();
            return iamPort;
        } catch (IOException e) {
            // Thrown from a static initialiser, this surfaces as an ExceptionInInitializerError
            // and fails every subclass's tests.
            throw new IllegalStateException("Stand-ins did not start", e);
        }
    }

    /**
     * An answer: its status, body text and the body read as JSON (null when it is not JSON).
     */
    protected record Answer(int status, String text, JsonNode json, HttpResponse<String> response) {
    }

    /**
     * A client of the server; after {@link #signIn} it sends the access token and the CSRF token
     * as the web client does (bearer header, csrf-token cookie and X-CSRF-Token header).
     */
    protected class Client {

        /**
         * Cookie jar updated by send from Set-Cookie headers; insertion order keeps the Cookie
         * header stable from one request to the next.
         */
        private final Map<String, String> cookies = new LinkedHashMap<>();

        /**
         * Extra headers repeated on every request this client sends, in the order they were added.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Client() {
        }

        /**
         * The token answer's body is not read; the tokens reach later requests only through the
         * cookies that send stores. Any status other than 200 fails the calling test at once.
         */
        public Client signIn(String username, String password) {
            Answer answer = form("/oauth/v1/token", Map.of("grant_type", "password", "username", username, "password", password));
            if (answer.status() != 200) {
                throw new IllegalStateException("Sign-in failed: " + answer.status() + " " + answer.text());
            }
            return this;
        }

        public String cookie(String name) {
            return cookies.get(name);
        }

        /**
         * Putting a name again replaces its earlier value for all later requests.
         */
        public Client header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /**
         * Only values are URL-encoded in UTF-8; keys are sent as they are, so they must not need
         * encoding. With Map.of the field order can vary, which the form format allows.
         */
        public Answer form(String path, Map<String, String> fields) {
            String body = fields.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            return send("POST", path, "application/x-www-form-urlencoded", HttpRequest.BodyPublishers.ofString(body));
        }

        public Answer get(String path) {
            return send("GET", path, null, HttpRequest.BodyPublishers.noBody());
        }

        public Answer delete(String path) {
            return send("DELETE", path, null, HttpRequest.BodyPublishers.noBody());
        }

        public Answer post(String path, Object body) {
            return json("POST", path, body);
        }

        public Answer put(String path, Object body) {
            return json("PUT", path, body);
        }

        public Answer patch(String path, Object body) {
            return json("PATCH", path, body);
        }

        /**
         * A String body is sent exactly as given, so tests can send "" or hand-written JSON; any
         * other object is serialised by Jackson, whose JsonProcessingException is an IOException.
         */
        public Answer json(String method, String path, Object body) {
            try {
                String text = body instanceof String s ? s : JSON.writeValueAsString(body);
                return send(method, path, "application/json", HttpRequest.BodyPublishers.ofString(text));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Header order: content type, then this client's own headers, then the Authorization and
         * X-CSRF-Token headers derived from cookies, then the Cookie header. Builder.header adds
         * rather than replaces, so a custom Authorization together with an access-token cookie
         * would send both.
         */
        public Answer send(String method, String path, String contentType, HttpRequest.BodyPublisher body) {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).method(method, body);
            if (contentType != null) {
                request.header("Content-Type", contentType);
            }
            headers.forEach(request::header);
            if (cookies.containsKey("access-token")) {
                request.header("Authorization", "Bearer " + cookies.get("access-token"));
            }
            if (cookies.containsKey("csrf-token")) {
                request.header("X-CSRF-Token", cookies.get("csrf-token"));
            }
            if (!cookies.isEmpty()) {
                // Joins every stored cookie as name=value pairs separated by "; ", e.g.
                // access-token=a; csrf-token=b.
                request.header("Cookie", cookies.entrySet().stream()
                        .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("; ")));
            }
            try {
                HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
                for (String setCookie : response.headers().allValues("Set-Cookie")) {
                    // Keeps only the part before the first ';' and splits it at the first '=', so
                    // values that contain '=' stay whole; "access-token=abc; Path=/" stores abc,
                    // while "access-token=; Max-Age=0" or a pair with no '=' removes the cookie.
                    String[] pair = setCookie.split(";", 2)[0].split("=", 2);
                    if (pair.length == 2 && !pair[1].isEmpty()) {
                        cookies.put(pair[0], pair[1]);
                    } else {
                        cookies.remove(pair[0]);
                    }
                }
                // The body is parsed on every answer, so json is null for empty or non-JSON
                // bodies, such as HTML pages.
                return new Answer(response.statusCode(), response.body(), readJson(response.body()), response);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing, so the test runner can still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns null rather than failing, so callers can ask for JSON on any answer and test for
     * null.
     */
    private static JsonNode readJson(String text) {
        try {
            return text == null || text.isBlank() ? null : JSON.readTree(text);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * An even port that the server takes for a new RTP source on any database state: below the
     * baseline RTP interface (30000-31999, made when SIP or network settings are first read) and
     * the machine's ephemeral range, and outside the ports and ranges that the database holds now
     * (RTP sources, SIP stacks, RTP interfaces, the dynamic port range).
     */
    protected int freeRtpPort() {
        while (true) {
            // 2 times a number from 5100 to 14999 gives an even port from 10200 to 29998, so
            // always below 30000.
            int candidate = 2 * ThreadLocalRandom.current().nextInt(5100, 15000);
            // Boolean.TRUE.equals treats a null result as a miss. The last clause rejects a
            // candidate when the pair candidate and candidate+1 overlaps a type-1 range [base,
            // base+size): with base 20000 and size 100, 19998 passes, 20098 fails because 20099 >=
            // 20000 and 20098 < 20100, and 20100 passes.
            if (Boolean.TRUE.equals(database.queryForObject("select not exists (select 1 from aam_rtp_source where port = ?)"
                    + " and not exists (select 1 from sip_stack_cfg where udp_port = ?)"
                    + " and not exists (select 1 from media_rtp_interface where ? between udpfrom and udpto)"
                    + " and not exists (select 1 from net_addr_range where type = 1 and ? + 1 >= base::int and ? < base::int + size)",
                    Boolean.class, candidate, candidate, candidate, candidate, candidate))) {
                return candidate;
            }
        }
    }

    /**
     * The first row of the query, once the engine stand-in has written it (it writes the machine's
     * serial and devices soon after the server starts).
     */
    protected Map<String, Object> standInRow(String sql, Object... args) {
        // Repeats the query until it returns a row; after 30 seconds Awaitility throws a
        // ConditionTimeoutException, which fails the test.
        return await().atMost(Duration.ofSeconds(30)).until(() -> database.queryForList(sql, args), rows -> !rows.isEmpty()).getFirst();
    }

    /**
     * A client signed in as the baseline administrator.
     */
    protected Client admin() {
        // Each call signs in again and returns a new Client with its own cookie jar, so two
        // admin() clients share no tokens.
        return new Client().signIn("admin", "admin");
    }

    /**
     * Makes a list of the node's elements (an object gives its values); a null node gives an empty
     * list, and so does a missing node from path(), which has no elements.
     */
    protected static List<JsonNode> list(JsonNode node) {
        return node == null ? List.of() : java.util.stream.StreamSupport.stream(node.spliterator(), false).toList();
    }
}
