/*
 * Connects the file system listener and the event processor and runs each on its own thread. Each
 * refresh builds a new queue and hands it to both before their threads start. The processor thread
 * gets a fixed name, so that a newly started processor can find and interrupt older ones. On
 * shutdown, the most recently started threads are interrupted.
 */
package com.dortedex.aam.admin.listener;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LibraryFSListenerLauncher {

    private final LibraryFSListener libraryFsListener;
    private final LibraryFSEventProcessor libraryFsEventProcessor;
    Thread processorThread;
    Thread listenerThread;

    public LibraryFSListenerLauncher(LibraryFSListener libraryFsListener, LibraryFSEventProcessor libraryFsEventProcessor) {
        this.libraryFsListener = libraryFsListener;
        this.libraryFsEventProcessor = libraryFsEventProcessor;
    }

    /**
     * Runs on every context refresh and starts a fresh pair of threads each time.
     */
    @EventListener
    public void onApplicationEvent(ContextRefreshedEvent event) {
        refreshListeners();
    }

    public void refreshListeners() {
        BlockingQueue<Map.Entry<FSEventType, EventData>> eventQueue = new LinkedBlockingDeque<>();
        log.info("Starting library file system listener thread...");
        libraryFsListener.setEventQueue(eventQueue);
        (listenerThread = new Thread(libraryFsListener)).setName("File listener thread");
        listenerThread.start();
        log.info("Starting library file system event processor thread...");
        libraryFsEventProcessor.setEventQueue(eventQueue);
        (processorThread = new Thread(libraryFsEventProcessor)).setName(LibraryFSEventProcessor.THREAD_NAME);
        processorThread.start();
    }

    @PreDestroy
    public void shutdownThreads() {
        // The null checks cover a shutdown that happens before any refresh has started the
        // threads.
        if (listenerThread != null) listenerThread.interrupt();
        if (processorThread != null) processorThread.interrupt();
    }
}
