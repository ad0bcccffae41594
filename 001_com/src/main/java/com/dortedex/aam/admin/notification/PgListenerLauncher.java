package com.dortedex.aam.admin.notification;

import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Class launch the runnable PgListener thread after Spring Application context start.
 *
 */
@Slf4j
@Component
public class PgListenerLauncher {

    private final PgListener pgListener;
    Thread processorThread;

    public PgListenerLauncher(PgListener pgListener) {
        this.pgListener = pgListener;
    }

    @EventListener
    public void onApplicationEvent(ContextRefreshedEvent event) {
        log.info("Starting PostgreSQL notification listener thread...");
        // Each context refresh starts a new thread; PgListener.run interrupts the older ones by
        // THREAD_NAME, and this field keeps only the latest.
        processorThread = new Thread(pgListener);
        processorThread.setName(PgListener.THREAD_NAME);
        processorThread.start();
    }

    @PreDestroy
    public void shutdownThreads() {
        if (processorThread != null) {
            // PgListener.run handles an interrupt during its sleep by exiting; the pool closes its
            // connection at shutdown.
            processorThread.interrupt();
        }
    }
}
