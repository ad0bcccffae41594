/*
 * Starts a PushStandIn server and a Jetty server on free ports, with the web app's classes taken
 * from target/classes, after putting dagr's settings into system properties: the push URL, and the
 * API key encrypted here under a random password that the codec reads back. The tests then reach
 * /patata with a WebSocket client and drive AbhorrentNodeBus directly, checking node states, the
 * messages sockets receive and what the push server got. Jetty, the push server and the Dags node
 * states are shared by all tests.
 */
package net.veltano.neo.dagr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dortedex.aam.stubs.push.PushStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import net.veltano.neo.dagr.bus.AbhorrentNodeBus;
import net.veltano.neo.dagr.bus.Event;
import net.veltano.neo.dagr.config.DagrConfig;
import net.veltano.neo.dagr.model.Dag;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * dagr's jobs through the web app as Jetty runs it: servlet and listener found by annotation
 * scanning, websockets on /patata, and the push-message stand-in in place of the outside service.
 */
class DagrJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String KEY = "key-" + UUID.randomUUID();
    private static final String MASTER = "refs/heads/master";

    private static PushStandIn push;
    private static Server jetty;

    @BeforeAll
    static void start() throws Exception {
        push = new PushStandIn(0);
        push.start();
        String password = UUID.randomUUID().toString();
        // Set before Jetty starts so the web app finds them; ConfigRegistry takes a system
        // property only for a key that also appears in a config.properties.
        System.setProperty("geppaequo.crypto.password", password);
        // The key is the class's full name, a dot and the property, as ConfigRegistry splits it at
        // the last dot.
        System.setProperty(DagrConfig.class.getName() + ".encryptedGoogleCloudMessagingAPIKey", encrypt(KEY, password));
        System.setProperty(DagrConfig.class.getName() + ".googleCloudMessagingUrl", "http://localhost:" + push.port() + "/gcm/send");

        // Atmosphere looks for WEB-INF/classes and WEB-INF/lib; the classes come from target/classes
        Files.createDirectories(Path.of("target/webapp/WEB-INF/classes"));
        Files.createDirectories(Path.of("target/webapp/WEB-INF/lib"));
        WebAppContext app = new WebAppContext();
        app.setContextPath("/");
        app.setBaseResource(Resource.newResource("target/webapp"));
        // Parent-first loading makes the web app use the test's classes, so AbhorrentNodeBus and
        // Dags are the same singletons on both sides: the bus the test sends to reaches the app's
        // sockets, and the Dags the test reads is the one the app changes.
        app.setParentLoaderPriority(true);
        // scan Atmosphere's own annotated processors too, as for a jar in WEB-INF/lib
        app.setAttribute(WebInfConfiguration.CONTAINER_JAR_PATTERN, ".*/atmosphere-runtime-[^/]*\\.jar$");
        app.setConfigurations(new Configuration[] {new WebInfConfiguration() {
            @Override
            protected List<Resource> findClassDirs(WebAppContext context) throws Exception {
                // Points the app's WEB-INF/classes at target/classes, where the compiled web app
                // lies.
                return List.of(Resource.newResource("target/classes"));
            }
        }, new WebXmlConfiguration(), new AnnotationConfiguration()});
        // Port 0 lets Jetty pick a free port; Client reads the bound port from the connector.
        jetty = new Server(0);
        jetty.setHandler(app);
        jetty.start();
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        push.stop();
    }

    @Test
    void websocketMessageComesBack() throws Exception {
        Client client = new Client();
        String message = "{\"node\":{\"name\":\"dagr-web\",\"state\":\"DIRTY\"}}";
        client.socket.sendText("{\"node\":", true).join(); // malformed: dropped, the connection stays
        client.socket.sendText(message, true).join();
        // Compared as JSON trees, so key order and spacing in the echoed text do not matter.
        assertEquals(JSON.readTree(message), client.next());
        client.socket.abort();
    }

    @Test
    void busChangesNodeStatesAndClientReceivesEachNode() throws Exception {
        Client client = new Client();
        // The echo of this message shows that the server has registered the socket, so the
        // broadcasts the bus sends next find it.
        client.socket.sendText("{\"node\":{\"name\":\"ready\"}}", true).join();
        client.next();
        AbhorrentNodeBus.getInstance().send(Event.Type.BUILD_STARTED, "veltano/dagr", MASTER);
        List<Dag.Node> nodes = Dags.getInstance().getNodesByRepoFullnameAndRef("veltano/dagr", MASTER);
        // Two nodes of the data file match veltano/dagr at master, and both are BEING_CLEANED as
        // soon as send returns.
        assertEquals(List.of(Dag.Node.State.BEING_CLEANED, Dag.Node.State.BEING_CLEANED),
                     nodes.stream().map(Dag.Node::getState).toList());
        Set<String> names = new HashSet<>();
        // The two node messages may arrive in either order, so the loop collects names until both
        // are seen.
        while (names.size() < 2) {
            JsonNode node = client.next().get("node");
            assertEquals("BEING_CLEANED", node.get("state").asText());
            names.add(node.get("name").asText());
        }
        assertEquals(Set.of("dagr-model", "dagr-web"), names);
        client.socket.abort();
    }

    @Test
    void buildOutcomesReachPushService() {
        AbhorrentNodeBus.getInstance().send(Event.Type.BUILD_OK, "veltano/geppaequo", MASTER);
        AbhorrentNodeBus.getInstance().send(Event.Type.BUILD_ERROR, "veltano/patata", MASTER);
        // Checked right after send with no wait, so both posts must be done when send returns.
        // BUILD_OK shows as CLEAN and BUILD_ERROR as CLEANING_FAILED, and each carries KEY as
        // decrypted from the system property.
        assertEquals(List.of(
                new PushStandIn.Received(KEY, "{\"to\":\"/topics/global\",\"data\":{\"message\":\"CLEAN geppaequo @ travis\"}}"),
                new PushStandIn.Received(KEY, "{\"to\":\"/topics/global\",\"data\":{\"message\":\"CLEANING_FAILED patata @ travis\"}}")),
                push.received());
    }

    /** Encrypts as CodecPBEWithMD5AndDES decrypts: Base64 of salt and cipher text. */
    private static String encrypt(String text, String password) throws Exception {
        // Same layout and iteration count as decrypt expects: 8 salt bytes first, then the cipher
        // text.
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(password.toCharArray())),
                    new PBEParameterSpec(salt, 1000));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(8 + encrypted.length).put(salt).put(encrypted).array());
    }

    /** A websocket client on /patata that queues the text messages it receives. */
    private static final class Client implements WebSocket.Listener {
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        /**
         * A message can arrive in several parts; last marks its end, when the whole text is
         * queued.
         */
        private final StringBuilder partial = new StringBuilder();
        private final WebSocket socket;

        Client() {
            int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                               .buildAsync(URI.create("ws://localhost:" + port + "/patata"), this).join();
        }

        JsonNode next() throws Exception {
            // poll returns null after 10 s, which becomes a test failure instead of a hang.
            String message = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull(message, "no message within 10 s");
            return JSON.readTree(message);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                messages.add(partial.toString());
                partial.setLength(0);
            }
            // The client receives only as many messages as it requests: the default onOpen asks
            // for one and each onText for the next. Returning null lets the data be reused at
            // once, since it is already copied.
            webSocket.request(1);
            return null;
        }
    }
}
