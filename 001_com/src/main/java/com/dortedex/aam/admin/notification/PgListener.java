/*
 * Keeps one dedicated PostgreSQL connection LISTENing on the subscribe channel and fans each
 * notification out to the registered producers and listeners. init opens the connection and issues
 * LISTEN. run, started on its own thread, first interrupts other threads carrying THREAD_NAME and
 * then loops forever: a short sleep, a blocking wait of up to 90 seconds, JSON parsing into
 * SubscribeEvent, and dispatch by the lower-cased getT value. Processing of one batch is capped at
 * ten seconds, after which subscribed producers are told to reload. When a wait returns nothing,
 * the connection is validated and rebuilt through init until it passes.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.BasicNotificationEvent;
import com.dortedex.aam.admin.notification.base.BaseListener;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.util.SpringEnv;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Separate thread designed to listening PostgreSQL notification.
 * Listener should subscribe to the "subscribe" channel only!
 *
 */
@Slf4j
@Component
@Scope(value = "singleton")
@Profile("!testAll")
public class PgListener implements Runnable {

    /**
     * Name given to the listener thread; closeOldThreads uses it to find earlier instances, so
     * each running listener must carry it.
     */
    public static final String THREAD_NAME = "Pg listener";
    /**
     * Pause in milliseconds before each wait and between failed reconnection attempts.
     */
    private static final int SLEEP_TIME = 50;
    /**
     * Time budget in milliseconds for one batch of notifications, measured from the moment the
     * batch was received.
     */
    private static final int MAX_MS_QUEUE_PROCESSING = 10_000;

    private final DataSource dataSource;
    /**
     * Held open for as long as the LISTEN must stay active, since a PostgreSQL LISTEN applies only
     * to the session that issued it.
     */
    private Connection conn;
    /**
     * Driver-specific view of conn used to poll notifications; init replaces it together with
     * conn.
     */
    private PGConnection pgConn;
    private final AtomicBoolean isRunning;
    private final Environment environment;
    /**
     * All producer beans; for each event, a producer's table list and subscription state decide
     * whether the event is passed to it.
     */
    private final List<BaseProducer<?>> producers;
    private final List<BaseListener> listeners;

    /**
     * Only the literal false, in any letter case, disables both init and run; any other value
     * leaves them enabled.
     */
    @Value("${websocket.PgListener.allowed}")
    private String allowedPgListener;

    public PgListener(DataSource dataSource, Environment environment, List<BaseProducer<?>> producers, List<BaseListener> listeners) {
        this.dataSource = dataSource;
        this.producers = producers;
        this.listeners = listeners;
        this.isRunning = new AtomicBoolean(false);
        this.environment = environment;
    }

    @PostConstruct
    public void init() throws SQLException {
        if ("false".equalsIgnoreCase(allowedPgListener)) {
            log.info("Notification listener init skipped. Disabled by property \"websocket.PgListener.allowed\"");
            return;
        }
        if (SpringEnv.isPureUnitTest(environment)) {
            return;
        }

        // The connection is taken from the data source and kept; the LISTEN below binds to this
        // session only.
        this.conn = dataSource.getConnection();
        this.pgConn = conn.unwrap(org.postgresql.PGConnection.class);

        // The statement is closed right away; the LISTEN registration stays with the connection.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("LISTEN subscribe");
        }
    }

    public void run() {
        if (SpringEnv.isPureUnitTest(environment)) {
            return;
        }
        if ("false".equalsIgnoreCase(allowedPgListener)) {
            log.info("Notification listening thread has NOT been started. Disabled by property \"websocket.PgListener.allowed\"");
            return;
        }
        log.info("Closing old listening threads");
        // Earlier listener threads are interrupted before this one starts waiting, so only this
        // loop polls; their finally blocks see the interrupt and skip closing the connection.
        closeOldThreads();
        log.info("Notification listening thread has been started");
        try {
            while (true) {
                // An interrupt from the launcher or from closeOldThreads usually lands in this
                // sleep and ends the loop through InterruptedException.
                Thread.sleep(SLEEP_TIME);
                PGNotification[] notifications = null;
                try {
                    // Blocks for up to 90 seconds; a null result means nothing arrived and leads
                    // to the validity check below.
                    notifications = pgConn.getNotifications(90_000);
                } catch (SQLException e) {
                    // A broken connection fails isValid below, which reconnects.
                    log.warn("Notification listening thread DB connection failed");
                }
                // The ten-second budget starts after the wait, so waiting time does not count
                // against it.
                LocalDateTime startTime = LocalDateTime.now();
                if (notifications != null) {
                    for (PGNotification notification : notifications) {
                        String jsonString = notification.getParameter();
                        log.debug("Notification listening thread: {} notification received: {}", notification.getName(), jsonString);
                        // Notifications on other channel names are logged but ignored; init only
                        // LISTENs on subscribe.
                        if (notification.getName() != null && notification.getName().equals("subscribe")) {
                            processSubscribe(jsonString);
                        }
                        LocalDateTime processEndTime = LocalDateTime.now();
                        // Example: with startTime at 0 ms, a check at 10,001 ms gives 1 ms, which
                        // is after 0, so processing stops; notifications left in this batch are
                        // not dispatched, and the producers' reload is sent instead.
                        if (processEndTime.minus(MAX_MS_QUEUE_PROCESSING, ChronoUnit.MILLIS).isAfter(startTime)) {
                            notifyReload();
                            log.warn("Breaking postgre notification processing as it took more than " + MAX_MS_QUEUE_PROCESSING + " milliseconds.");
                            break;
                        }
                    }
                } else {
                    // No events arrived in time, check that the DB connection is still valid
                    log.info("Notification listening thread received no events for 90 seconds, checking connection...");
                    // Allows up to 10 seconds for each validity check and repeats until a working
                    // connection with a fresh LISTEN exists.
                    while (!conn.isValid(10)) {
                        log.warn("Notification listening thread DB connection timeout, reconnecting...");
                        try {
                            // Close errors are ignored because this connection is being discarded.
                            conn.close();
                        } catch (SQLException closeEx) { }
                        try {
                            // Opens a new connection, replaces conn and pgConn, and repeats the
                            // LISTEN.
                            init();
                        } catch (SQLException reconnectEx) {
                            log.warn("Notification listening thread DB reconnection failed");
                            try {
                                conn.close();
                            } catch (SQLException closeEx) { }
                            // Throttles retries; an interrupt here exits the thread.
                            Thread.sleep(SLEEP_TIME);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the finally block sees it and leaves the shared
            // connection open.
            log.warn("Notification listening thread DB connection failed; the thread is shutting down...");
            Thread.currentThread().interrupt();
        } catch (SQLException e) {
            // Reached when an SQL call outside the inner handlers throws; the thread ends instead
            // of retrying.
            log.warn("Notification listening thread DB connection failed; the thread is shutting down...");
        } finally {
            // Runs on both exit paths, clearing isRunning. The shared listening connection is closed
            // only when this thread was not interrupted, since a newer listener keeps using it; at
            // shutdown the pool closes it.
            if (!Thread.currentThread().isInterrupted()) {
                try {
                    conn.close();
                } catch (SQLException e) { }
            }
            this.isRunning.set(false);
        }
    }

    private void notifyReload() {
        // Only producers with an active subscription are told to reload, matching the filter used
        // for normal dispatch.
        producers.stream()
                .filter(BaseProducer::hasActiveSubscription)
                .forEach(BaseProducer::notifyReload);
    }

    protected void processSubscribe(String jsonString) {
        try {
            log.info("Subscribe channel notification: " + jsonString);
            // A fresh ObjectMapper parses each payload; JSON errors are logged with the raw text,
            // and any other failure in dispatch is logged, so the listening loop keeps running.
            SubscribeEvent dbEvent = new ObjectMapper().readValue(jsonString, SubscribeEvent.class);
            processEventsInternal(dbEvent);
        } catch (JsonProcessingException e) {
            log.error("Notification parsing failed: {}", jsonString);
        } catch (Exception e) {
            log.error("Notification processing failed", e);
        }
    }

    protected void processEventsInternal(SubscribeEvent dbEvent) {
        // Events whose getT is null are dropped; the value is lower-cased before comparison, so
        // the table lists must hold lower-case names.
        if (dbEvent.getT() != null) {
            producers.forEach(producer -> {
                if ((producer.getTables().contains(dbEvent.getT().toLowerCase())) && (producer.hasActiveSubscription())) {
                    // process runs only when addEvent returns true.
                    if (producer.addEvent(dbEvent)) {
                        producer.process();
                    }
                }
            });
            // Listeners receive no event object and are not filtered by subscription; a matching
            // table alone triggers process.
            listeners.forEach(listener -> {
                if ((listener.getTables().contains(dbEvent.getT().toLowerCase()))) {
                    listener.process();
                }
            });
        }
    }

    /**
     * Copies getK into the id and getT into the type, and maps getE to an operation name through
     * transformOperation.
     */
    protected BasicNotificationEvent transformEvent(SubscribeEvent dbEvent) {
        BasicNotificationEvent result = new BasicNotificationEvent();
        result.setId(dbEvent.getK());
        result.setType(dbEvent.getT());
        result.setOperation(transformOperation(dbEvent.getE()));
        return result;
    }

    // Strips the higher flag values and maps the remaining code to an operation name
    private String transformOperation(Integer e) {
        // Each threshold is subtracted at most once, in descending order. Example: 8196 drops by
        // 8192 to 4, giving DELETE; 258 drops by 256 to 2, giving UPDATE; 3 passes every check
        // unchanged and returns null.
        if (e > 8192) e = e - 8192;
        if (e > 6144) e = e - 6144;
        if (e > 4096) e = e - 4096;
        if (e > 2048) e = e - 2048;
        if (e > 1024) e = e - 1024;
        if (e > 512) e = e - 512;
        if (e > 256) e = e - 256;
        if (e == 1) {
            return "INSERT";
        } else if (e == 2) {
            return "UPDATE";
        } else if (e == 4) {
            return "DELETE";
        } else {
            return null;
        }
    }

    private void closeOldThreads() {
        // Scans every live thread in the JVM by name, skips the current one, and interrupts the
        // matches.
        Set<Thread> activeThreads = Thread.getAllStackTraces().keySet();
        activeThreads.stream()
                .filter(thread->thread.getName().equals(PgListener.THREAD_NAME) && thread.getId() != Thread.currentThread().getId())
                .forEach(Thread::interrupt);
    }
}
