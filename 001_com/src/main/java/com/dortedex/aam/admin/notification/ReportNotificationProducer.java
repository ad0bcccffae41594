/*
 * Publishes report download status changes to websocket subscribers of /topic/report.
 * processNotify reads each incoming event's properties as a DownloadStatusJson and passes it to
 * the inherited notify as an UPDATED item. The base producer gets the topic, the required global
 * settings read permission and an empty table list from the getters. The annotated documentThis
 * method and its nested payload class exist only to describe the channel and message shape in
 * generated AsyncAPI docs.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.logs.DownloadStatusJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Created as a bean unless the property ReportNotificationProducer.allowed is set to false; when
 * the property is absent the bean is still created.
 */
@Component
@Slf4j
@ConditionalOnProperty(name = "allowed", prefix = "ReportNotificationProducer", matchIfMissing = true)
public class ReportNotificationProducer extends BaseProducer<DownloadStatusJson> {

    private static final String TOPIC = "/topic/report";

    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_GLOBAL_SETTINGS_READ};

    public ReportNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry) {
        super(notificationSender, simpUserRegistry);
    }

    @AsyncPublisher(
        operation = @AsyncOperation(
            channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
            description = "Web API websocket sending changed report data. Endpoint is on the wss://serverIP:443"
                + "/stomp/notifications"
                + ". Then you need to subscribe to the topic "
                + TOPIC
                + "."
        )
    )
    @SuppressWarnings("unused")
    public void documentThis(JsonRpcNotificationDownloadStatusJson notification) {
    }

    /**
     * A named concrete subclass fixes the generic payload type, so documentThis has a parameter
     * type that spells out the list of NotificationItem<DownloadStatusJson> for the docs.
     */
    @SuppressWarnings("all")
    protected static class JsonRpcNotificationDownloadStatusJson
        extends JsonRpcNotification<List<NotificationItem<DownloadStatusJson>>> {
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // The event's table is never checked, so any event routed here is read as a download
        // status.
        DownloadStatusJson downloadStatusJson = NotificationUtil.parseProperties(apiEvent,
            DownloadStatusJson.class);
        notify(downloadStatusJson, WsActionType.UPDATED);
    }

    @Override
    public List<String> getTables() {
        // There are no tables
        return List.of();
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
    protected boolean isSimilarEvent(NotificationItem<DownloadStatusJson> ev1, NotificationItem<DownloadStatusJson> ev2) {
        // Always false, so no report item is ever treated as similar to another.
        return false;
    }
}
