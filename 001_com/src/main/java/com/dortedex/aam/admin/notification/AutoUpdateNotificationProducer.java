/*
 * Pushes the current auto-update status to websocket subscribers whenever a change on the
 * auto_updates table reaches this producer. processNotify ignores the event's contents, reads a
 * fresh status from AutoUpdateService and hands it to the inherited notify with the UPDATED
 * action. The base class gets the table list, topic and required read permission through the
 * overridden getters. documentThis and the nested notification class exist only to describe the
 * message shape in the AsyncAPI annotations.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.AutoUpdateStatus;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.service.AutoUpdateService;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "AutoUpdateNotificationProducer", name = "allowed", matchIfMissing = true)
public class AutoUpdateNotificationProducer extends BaseProducer<AutoUpdateStatus> {

    private static final String TOPIC = "/topic/autoupdate";
    private static final List<String> TABLES = List.of("auto_updates");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_AUTO_UPDATE_READ};

    private final AutoUpdateService autoUpdateService;

    public AutoUpdateNotificationProducer(NotificationSender sender, SimpUserRegistry simpUserRegistry, AutoUpdateService autoUpdateService) {
        super(sender, simpUserRegistry);
        this.autoUpdateService = autoUpdateService;
    }

    /**
     * The body is empty on purpose, because the annotation and parameter type only document the
     * channel and payload for generated AsyncAPI docs.
     */
    @AsyncPublisher(operation = @AsyncOperation(channelName = "endpoint: /stomp/notifications topic: " + TOPIC, description = "Web API websocket sending changed auto update status. Endpoint is on the wss://serverIP:443/stomp/autoupdate. Then you need to subscribe to the topic /topic/autoupdate."))
    public void documentThis(JsonRpcNotificationAutoUpdate notification) {
        // nothing to do
    }

    protected static class JsonRpcNotificationAutoUpdate extends JsonRpcNotification<List<NotificationItem<AutoUpdateStatus>>> {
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
    protected boolean isSimilarEvent(NotificationItem<AutoUpdateStatus> ev1, NotificationItem<AutoUpdateStatus> ev2) {
        return true;
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        notify(autoUpdateService.getStatus(), WsActionType.UPDATED);
    }
}
