/*
 * Broadcasts the server time once a minute on the clock topic, independent of database change
 * events. processNotify and notifyReload are empty overrides and getTables returns an empty list,
 * so the inherited event-driven path never produces anything here. Instead, fireClockNotification
 * builds a JsonRpcNotification itself and sends it straight through the inherited sender. The bean
 * exists only outside the "test" profile and when websocket.PgListener.allowed is set.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.LocalDateTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.util.TimeUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Profile("!test")
@Component
@ConditionalOnProperty(prefix = "websocket.PgListener", name = "allowed")
public class ClockNotificationProducer extends BaseProducer<LocalDateTimeJson> {

    private static final String TOPIC = "/topic/clock";
    /**
     * Empty array: no permission is listed for this topic.
     */
    private static final SecEPermission[] PERMISSIONS = {};

    public ClockNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry) {
        super(notificationSender, simpUserRegistry);
    }

    @AsyncPublisher(operation = @AsyncOperation(channelName = "endpoint: /stomp/notifications topic: " + TOPIC, description = "Web API websocket sending changed clock data. Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic /topic/clock."))
    public void documentThis(JsonRpcNotificationLocalDateTimeJson notification) {
        // nothing to do
    }

    protected static class JsonRpcNotificationLocalDateTimeJson extends JsonRpcNotification<List<NotificationItem<LocalDateTimeJson>>> {
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // do nothing
    }

    @Override
    public void notifyReload() {
        // do nothing
    }

    @Override
    public List<String> getTables() {
        return Collections.emptyList();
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
    protected boolean isSimilarEvent(NotificationItem<LocalDateTimeJson> ev1, NotificationItem<LocalDateTimeJson> ev2) {
        return false;
    }

    /**
     * Spring cron with a leading seconds field: fires at second 0 of every minute, for example
     * 12:00:00, then 12:01:00.
     */
    @Scheduled(cron = "0 * * * * ?")
    public void fireClockNotification() {
        log.debug("Firing clock notification");

        // Built by hand rather than through notify: params is a bare LocalDateTimeJson, and method
        // is set to "update".
        JsonRpcNotification<LocalDateTimeJson> timeNotif = new JsonRpcNotification<>();
        timeNotif.setParams(TimeUtil.getServerTime());
        timeNotif.setMethod("update");

        this.sender.sendMessage(timeNotif, getTopic());
    }

}
