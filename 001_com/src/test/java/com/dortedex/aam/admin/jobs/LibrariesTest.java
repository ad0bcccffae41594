/*
 * Drives the library API of library 1 over HTTP as an admin client and checks the outcome in
 * aam_library_item through JdbcTemplate. Before each test, libraryFolder reads the library's root
 * path, picks a fresh name prefix into dir and, when the root folder does not exist yet, creates
 * it and waits until the watcher first indexes a probe file and then records it as gone. After
 * each test, cleanUp removes the files, waits for the processor to settle and deletes every item
 * row whose path starts with the prefix. The tests share only root, dir and rootMade, which that
 * setup sets.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.dortedex.aam.admin.ServerTestBase;
import com.dortedex.aam.admin.listener.LibraryFSEventProcessor;
import com.dortedex.aam.admin.listener.LibraryFSListenerLauncher;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * The audio library endpoints (uploads wait for the engine stand-in to read the
 * file) and the watcher that turns files added, renamed or removed on disk into library items.
 * Everything is written below a folder of this test in the music library (library 1), which is
 * removed afterwards, as is the library folder itself when this test made it.
 */
class LibrariesTest extends ServerTestBase {

    /**
     * Base path of library 1's endpoints; every upload, item and file call below is made against
     * it.
     */
    private static final String LIB = "/webapi/v1/libraries/1";

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private LibraryFSListenerLauncher launcher;

    @Autowired
    private LibraryFSEventProcessor processor;

    private Path root;

    /**
     * True when this run created the root folder, so cleanup removes the whole root instead of
     * only the dir folder.
     */
    private boolean rootMade;

    /**
     * A prefix such as "test-1a2b3c4d" (the first 8 characters of a random UUID). It serves both
     * as a folder name and as a file-name prefix at the root, so the "like dir%" queries catch
     * every item this test made.
     */
    private String dir;

    @BeforeEach
    void libraryFolder() throws IOException {
        // queryForObject expects exactly one row, so setup fails at once if library 1 has no row.
        root = Path.of(jdbc.queryForObject("select rootpath from aam_library where id = 1", String.class));
        dir = "test-" + UUID.randomUUID().toString().substring(0, 8);
        rootMade = Files.notExists(root);
        if (rootMade) {
            // The watcher reads the library folders at start; have it read them again, then wait
            // until a file written there becomes an item.
            Files.createDirectories(root);
            launcher.refreshListeners();
            // The probe lies at the root, not in the dir folder, but its name still starts with
            // dir, so cleanup's like query covers it.
            Path probe = root.resolve(dir + "-probe.wav");
            // Rewriting the file on every poll produces a fresh file event each time, so a write
            // made before the watcher watches the new root is not lost.
            await().atMost(Duration.ofSeconds(40)).pollInterval(Duration.ofMillis(500)).until(() -> {
                Files.write(probe, wav());
                return items(dir + "-probe.wav") > 0;
            });
            Files.delete(probe);
            // Its removal must be over before a test's upload waits for the engine's answers.
            await().atMost(Duration.ofSeconds(20)).until(() -> processor.isReady() && jdbc.queryForObject("select count(*) from aam_library_item"
                    + " where libraryid = 1 and path = ? and (result_type, result_id) = (7, 13)", Integer.class, dir + "-probe.wav") == 1);
            // and its notifications delivered (an upload takes any failed item's event as its answer).
            await().pollDelay(Duration.ofSeconds(1)).until(() -> true);
        }
    }

    @AfterEach
    void cleanUp() throws IOException {
        // Only the dir folder is removed when the root existed before, leaving other content of
        // the library alone.
        FileSystemUtils.deleteRecursively(rootMade ? root : root.resolve(dir));
        // The items go once the watcher has marked all of them as missing and has nothing left to do.
        await().atMost(Duration.ofSeconds(20)).until(() -> processor.isReady() && jdbc.queryForObject("select count(*) from aam_library_item"
                + " where libraryid = 1 and path like ? and (result_type, result_id) <> (7, 13)", Integer.class, dir + "%") == 0);
        // Deletes the remaining rows as well, including those that are left with the 7/13 result
        // of a missing file.
        jdbc.update("delete from aam_library_item where libraryid = 1 and path like ?", dir + "%");
    }

    @Test
    void uploadListSearchDownloadAndDelete() throws IOException {
        Client admin = admin();
        // Libraries 1 and 3 must both exist; urlItems relies on library 3 to show that a URL item
        // is tied to its library.
        assertThat(list(admin.get("/webapi/v1/libraries").json().path("data"))).extracting(l -> l.path("id").asInt()).contains(1, 3);
        assertThat(admin.get(LIB).json().path("data").path("available").asBoolean()).isTrue();

        // The parent folder is created first; mistakesAreRefused shows that creating a folder
        // without its parent gives 422.
        assertThat(admin.post(LIB + "/createDirectory?libPath=" + dir, "").status()).isEqualTo(204);
        assertThat(admin.post(LIB + "/createDirectory?libPath=" + dir + "/in", "").status()).isEqualTo(204);
        // The answer comes once the engine has read the file: the item has its duration then.
        assertThat(upload(admin, "/" + dir + "/in/", "Tone.wav", wav()).status()).isEqualTo(204);

        String path = dir + "/in/Tone.wav";
        JsonNode item = list(admin.get(LIB + "/items?path=" + dir + "/in").json().path("data")).getFirst();
        assertThat(item.path("path").asText()).isEqualTo(path);
        // The API reports the duration in seconds (1.0), while the database column holds 1000, as
        // watcherFollowsFilesOnDisk checks.
        assertThat(item.path("duration").asDouble()).isEqualTo(1.0);
        int id = item.path("id").asInt();
        assertThat(admin.get(LIB + "/items/" + id).json().path("data").path("title").asText()).isEqualTo("Tone.wav");
        JsonNode folder = list(admin.get(LIB + "/files?libPath=" + dir).json().path("data")).getFirst();
        assertThat(folder.path("folder").asBoolean()).isTrue();
        assertThat(folder.path("containsFiles").asBoolean()).isTrue();

        assertThat(admin.post(LIB + "/hasfiles", Map.of("libraryPath", "/" + dir, "maxDepth", 2)).json().path("data").asBoolean()).isTrue();
        // Upper-case TONE with ignoreCase matches Tone.wav, and the search results carry the same
        // item id.
        Answer found = admin.post(LIB + "/search", Map.of("libraryPath", "/" + dir, "pattern", "TONE", "ignoreCase", true, "maxDepth", 3));
        assertThat(list(found.json().path("data"))).extracting(f -> f.path("id").asInt()).containsExactly(id);

        Answer download = admin.get(LIB + "/downloadFile?file=" + path);
        assertThat(download.status()).isEqualTo(200);
        assertThat(download.response().headers().firstValue("Content-Disposition")).hasValue("attachment; filename=\"Tone.wav\"");
        // Only paths that have an item get an id, so none.wav adds nothing and the answer holds a
        // single id.
        assertThat(admin.post(LIB + "/items/acquireIds", List.of(path, dir + "/none.wav")).json().path("data").toString()).isEqualTo("[" + id + "]");

        // With ndjson, the answer has one JSON object per line; the three lines are the file, the
        // subfolder and the folder, in any order.
        Answer deleted = admin.header("Accept", "application/x-ndjson").post(LIB + "/batchDelete", Map.of("libPaths", List.of(dir)));
        assertThat(deleted.text().lines().map(this::readJson).map(l -> l.path("libPath").asText() + " " + l.path("status").asText()))
                .containsExactlyInAnyOrder(path + " DELETED", dir + "/in DELETED", dir + " DELETED");
        assertThat(root.resolve(dir)).doesNotExist();
    }

    @Test
    void urlItems() throws IOException {
        // Port 0 lets the system pick a free port. Each answer sets its Content-Type from the
        // path's extension and, with length -1, has no body.
        HttpServer stream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        stream.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().endsWith(".wav") ? "audio/wav" : "text/html");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        stream.start();
        try {
            Client admin = admin();
            String base = "http://localhost:" + stream.getAddress().getPort() + "/" + dir;
            Answer created = admin.post(LIB + "/createUrl", Map.of("url", base + ".wav"));
            int id = created.json().path("data").path("libItemId").asInt();
            assertThat(admin.get(LIB + "/items/" + id).json().path("data").path("path").asText()).isEqualTo(base + ".wav");
            // The local server answers text/html for this path, and the service refuses such a URL
            // with 400.
            assertThat(admin.post(LIB + "/createUrl", Map.of("url", base + ".html")).status()).isEqualTo(400);

            // A URL item is deleted only in its own library, and only once.
            assertThat(admin.post("/webapi/v1/libraries/3/deleteUrl", Map.of("libItemId", id)).status()).isEqualTo(404);
            assertThat(admin.post(LIB + "/deleteUrl", Map.of("libItemId", id)).status()).isEqualTo(204);
            assertThat(admin.post(LIB + "/deleteUrl", Map.of("libItemId", id)).status()).isEqualTo(404);
        } finally {
            stream.stop(0);
        }
    }

    @Test
    void mistakesAreRefused() throws IOException {
        Client admin = admin();
        assertThat(admin.get("/webapi/v1/libraries/99").status()).isEqualTo(404);
        // The largest int is used as an id that no item has.
        assertThat(admin.get(LIB + "/items/2147483647").status()).isEqualTo(404);
        assertThat(admin.post(LIB + "/createDirectory?libPath=" + dir + "/no/parent", "").status()).isEqualTo(422);
        // A download path that climbs out of the library gives 400, while the same kind of path in
        // acquireIds gives 422.
        assertThat(admin.get(LIB + "/downloadFile?file=../../x.wav").status()).isEqualTo(400);
        assertThat(admin.post(LIB + "/items/acquireIds", List.of("../x.wav")).status()).isEqualTo(422);
        // A maxDepth of 11 is refused; the other tests pass 2 and 3 without error.
        assertThat(admin.post(LIB + "/hasfiles", Map.of("libraryPath", "/", "maxDepth", 11)).status()).isEqualTo(400);

        Files.createDirectories(root.resolve(dir));
        // The body is a valid WAV and its part is sent as audio/wav, so the 415 comes from the
        // .txt name alone.
        assertThat(upload(admin, dir, "notes.txt", wav()).status()).isEqualTo(415);
        // The extension counts in any letter case.
        assertThat(upload(admin, dir, "Loud.WAV", wav()).status()).isEqualTo(204);
        // A .wav that the engine cannot read is refused and removed again.
        Answer broken = upload(admin, dir, "broken.wav", "RIFF....WAVEjunk".getBytes(StandardCharsets.US_ASCII));
        assertThat(broken.status()).isEqualTo(422);
        assertThat(broken.json().path("error").path("messageKey").asText()).isEqualTo("axis.aam.could.not.process.with.status");
        assertThat(root.resolve(dir).resolve("broken.wav")).doesNotExist();
    }

    @Test
    void parallelUploadsAreAnsweredTogether() throws Exception {
        Files.createDirectories(root.resolve(dir));
        byte[] wav = wav();
        // Six threads, one per upload, so all six requests are in flight at once; each uses its
        // own admin() client.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            List<Future<Answer>> uploads = IntStream.range(0, 6).mapToObj(i -> pool.submit(() ->
                    upload(admin(), dir, "Part" + i + ".wav", wav))).toList();
            for (Future<Answer> upload : uploads) {
                // Each answer must come within 15 seconds; a timeout fails the test rather than
                // hanging it.
                assertThat(upload.get(15, TimeUnit.SECONDS).status()).isEqualTo(204);
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void watcherFollowsFilesOnDisk() throws IOException {
        Path folder = Files.createDirectories(root.resolve(dir));
        Files.write(folder.resolve("a.wav"), wav());
        String path = dir + "/a.wav";
        // The database keeps the duration in milliseconds: one second of audio is 1000.
        await().atMost(Duration.ofSeconds(20)).until(() -> duration(path) == 1000);

        // Renaming the folder must move the item to the new path, not add a second one, so the old
        // path has no item left.
        Files.move(folder, root.resolve(dir + "-renamed"));
        await().atMost(Duration.ofSeconds(20)).until(() -> duration(dir + "-renamed/a.wav") == 1000);
        assertThat(items(path)).isZero();

        // A folder taken out of the library marks its items as missing (FS / PATH_NOT_FOUND).
        Path outside = Files.createTempDirectory("test-outside");
        // Moving the folder outside the library counts as a removal for the watcher.
        Files.move(root.resolve(dir + "-renamed"), outside.resolve(dir));
        await().atMost(Duration.ofSeconds(20)).until(() -> result(dir + "-renamed/a.wav").equals("7/13"));
        FileSystemUtils.deleteRecursively(outside);

        // A file directly at the root; its name starts with dir, so the cleanup query covers it
        // too.
        Files.write(root.resolve(dir + ".wav"), wav());
        await().atMost(Duration.ofSeconds(20)).until(() -> duration(dir + ".wav") == 1000);
        Files.delete(root.resolve(dir + ".wav"));
        await().atMost(Duration.ofSeconds(20)).until(() -> result(dir + ".wav").equals("7/13"));
    }

    /**
     * Builds a multipart body by hand with a single part named "files" under a random boundary,
     * always typed audio/wav whatever the file name.
     */
    private Answer upload(Client client, String libPath, String name, byte[] content) {
        String boundary = "test-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + name
                + "\"\r\nContent-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(content);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return client.send("POST", LIB + "/uploadFiles?libPath=" + libPath, "multipart/form-data; boundary=" + boundary,
                HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
    }

    /**
     * One second of silence as a WAV file, 8 kHz, 16 bit, mono.
     */
    private static byte[] wav() throws IOException {
        // 8000 Hz, 16 bit, 1 channel, signed, little-endian: 16000 zero bytes are 8000 two-byte
        // frames, one second.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    private int items(String path) {
        return jdbc.queryForObject("select count(*) from aam_library_item where libraryid = 1 and path = ?", Integer.class, path);
    }

    /**
     * Gives 0 when the path has no item, so awaits that compare with 1000 keep polling.
     */
    private int duration(String path) {
        return jdbc.queryForList("select duration from aam_library_item where libraryid = 1 and path = ?", Integer.class, path)
                .stream().findFirst().orElse(0);
    }

    /**
     * Joins result_type and result_id as, for example, "7/13"; gives "" when the path has no item.
     */
    private String result(String path) {
        return jdbc.queryForList("select result_type || '/' || result_id from aam_library_item where libraryid = 1 and path = ?", String.class, path)
                .stream().findFirst().orElse("");
    }

    /**
     * Turns the checked IOException into an unchecked one so the method can be used inside a
     * stream's map.
     */
    private JsonNode readJson(String line) {
        try {
            return JSON.readTree(line);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
