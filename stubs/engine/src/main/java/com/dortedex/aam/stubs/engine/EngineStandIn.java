// Stand-in for the audio engine that 001_com drives through the database: the server writes
// request rows (certificate store requests, uploaded library files, aam_maintenance commands,
// auto-update checks, licence files) and waits for the engine's answer in the same tables, and it
// stores schedulers whose dated events the engine keeps (Calendar) and props whose effective
// volumes the engine aggregates (PropStats). This program answers them from
// the rows' own content and reports each change it makes with NOTIFY subscribe, as the engine does.
// At start it writes what the engine takes from the machine when absent: the machine serial
// (LicenceSerial) and one plain device set (Devices). It commands no device and plays no audio.
package com.dortedex.aam.stubs.engine;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.postgresql.PGConnection;

import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Engine stand-in: connects to the server's database, LISTENs on "subscribe" to wake up early and
 * otherwise looks for unanswered requests every {@link #POLL_MILLIS} ms. Each kind of request has
 * its own class; each request is answered in its own transaction.
 * <p>
 * Database from the arguments (JDBC URL, user, password) or the system properties engine.db.url,
 * engine.db.user and engine.db.password; default jdbc:postgresql://localhost:5432/aampro, aam/aam.
 * Tables that do not exist yet (the server creates the schema when it starts) only delay the
 * answers: the failing pass is rolled back and retried.
 */
public final class EngineStandIn {

    /**
     * One kind of request: answers every request of that kind that is waiting.
     */
    interface Task {

        void runOnce(Db db) throws Exception;
    }

    static final int POLL_MILLIS = 250;

    private static final long RECONNECT_MILLIS = 2_000;

    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final String url;

    private final Properties credentials = new Properties();

    private final Map<String, Task> tasks = new LinkedHashMap<>();

    /**
     * Last failure of each task, so that a failure that repeats every pass is logged once.
     */
    private final Map<String, String> lastFailure = new HashMap<>();

    EngineStandIn(String url, String user, String password) {
        this.url = url;
        credentials.setProperty("user", user);
        credentials.setProperty("password", password);
        AudioSessions sessions = new AudioSessions();
        tasks.put("certificates", new CertificateStore());
        tasks.put("library files", new LibraryFiles());
        tasks.put("commands", new Commands(sessions));
        tasks.put("audio sessions", sessions);
        tasks.put("auto updates", new AutoUpdates());
        tasks.put("licences", new Licences());
        tasks.put("calendar", new Calendar());
        tasks.put("prop stats", new PropStats());
        tasks.put("licence serial", new LicenceSerial());
        tasks.put("devices", new Devices());
    }

    public static void main(String[] args) {
        Security.addProvider(new BouncyCastleProvider());
        String url = arg(args, 0, "engine.db.url", "jdbc:postgresql://localhost:5432/aampro");
        String user = arg(args, 1, "engine.db.user", "aam");
        String password = arg(args, 2, "engine.db.password", "aam");
        new EngineStandIn(url, user, password).run();
    }

    private static String arg(String[] args, int index, String property, String fallback) {
        return args.length > index ? args[index] : System.getProperty(property, fallback);
    }

    static void log(String format, Object... values) {
        System.out.println(LocalDateTime.now().format(LOG_TIME) + " engine: " + String.format(format, values));
    }

    private void run() {
        log("using %s as %s", url, credentials.getProperty("user"));
        while (true) {
            try (Connection listener = DriverManager.getConnection(url, credentials);
                 Connection work = DriverManager.getConnection(url, credentials)) {
                try (Statement statement = listener.createStatement()) {
                    statement.execute("LISTEN subscribe");
                }
                work.setAutoCommit(false);
                log("connected");
                serve(listener.unwrap(PGConnection.class), new Db(work));
            } catch (SQLException e) {
                log("database unavailable (%s), retrying", e.getMessage());
            }
            try {
                Thread.sleep(RECONNECT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Runs the tasks, then waits for a notification or the poll interval, until the connection
     * breaks.
     */
    private void serve(PGConnection listener, Db db) throws SQLException {
        while (true) {
            for (Map.Entry<String, Task> task : tasks.entrySet()) {
                try {
                    task.getValue().runOnce(db);
                    if (lastFailure.remove(task.getKey()) != null) {
                        log("%s: working again", task.getKey());
                    }
                } catch (Exception e) {
                    db.rollback();
                    String message = e.getClass().getSimpleName() + ": " + e.getMessage();
                    if (!Objects.equals(lastFailure.put(task.getKey(), message), message)) {
                        log("%s: %s (retrying every pass)", task.getKey(), message);
                    }
                    if (!db.isValid()) {
                        throw new SQLException("connection lost", e);
                    }
                }
            }
            // Any notification, the stand-in's own included, only ends the wait early.
            listener.getNotifications(POLL_MILLIS);
        }
    }
}
