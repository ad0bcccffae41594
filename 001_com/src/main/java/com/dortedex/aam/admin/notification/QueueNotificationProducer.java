/*
 * Plugs into the BaseProducer notification flow for the aam_library_item table, but processNotify
 * only stores each event in a shared bounded queue, dropping the oldest event when the queue is
 * full. hasActiveSubscription always answers true, so events are handed over even with no clients
 * connected. The reload and similarity hooks do nothing.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Hands library item changes to the server itself instead of to websocket clients: every event on
 * aam_library_item is put into {@link #notificationQueue}, where a file upload waits for the engine to
 * process the uploaded file. Nothing is sent to the topic.
 */
@Slf4j
@Component
public class QueueNotificationProducer extends BaseProducer<BaseEvent> {

    /**
     * Still returned by getTopic for the base class, though nothing is sent to it.
     */
    private static final String TOPIC = "/topic/libraryqueue";
    private static final List<String> TABLES = List.of("aam_library_item");
    /**
     * Returned as is by getPermissions, so every call gets the same array.
     */
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_LIBRARY_READ};
    /**
     * Events that arrive while nobody waits are kept up to this count; beyond it the oldest one is
     * dropped. Waiters clear the queue before they start.
     */
    private static final int QUEUE_CAPACITY = 1000;

    /**
     * Library item events in arrival order.
     */
    public static final BlockingQueue<BaseEvent> notificationQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);

    public QueueNotificationProducer(NotificationSender sender, SimpUserRegistry simpUserRegistry) {
        super(sender, simpUserRegistry);
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // offer fails only when the queue already holds QUEUE_CAPACITY events; poll then drops the
        // oldest and the offer is tried again, looping in case another thread took the freed slot.
        // Example: with 1000 events waiting, the 1001st pushes out the first.
        while (!notificationQueue.offer(apiEvent)) {
            notificationQueue.poll();
        }
    }

    /**
     * Events are queued whether or not any websocket client listens.
     */
    @Override
    public boolean hasActiveSubscription() {
        return true;
    }

    /**
     * There is no client to reload.
     */
    @Override
    public void notifyReload() {
        // nothing to reload
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public SecEPermission[] getPermissions() {
        return PERMISSIONS;
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<BaseEvent> ev1, NotificationItem<BaseEvent> ev2) {
        // Always false, so each event is treated as distinct from every other.
        return false;
    }
}
