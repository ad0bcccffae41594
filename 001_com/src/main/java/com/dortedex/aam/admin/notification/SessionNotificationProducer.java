/*
 * Turns change events on the aam_session table into notifications on /topic/session for users
 * holding AAM_AGENDA_READ. processNotify filters events by table and hands matching ones to
 * processAamSession, which parses the event's properties into an AamSession and chooses the
 * payload. A removal, or an update that leaves an unscheduled session INACTIVE, is sent with no
 * data; any other change sends the current stream read from StreamStatusService. Items are matched
 * by session id, and the topic, table list and permissions are fixed constants returned by the
 * getters.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.SessionJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.service.StreamStatusService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * The bean is registered unless the property SessionNotificationProducer.allowed is set to false;
 * a missing property counts as enabled.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "SessionNotificationProducer", name = "allowed", matchIfMissing = true)
public class SessionNotificationProducer extends BaseProducer<SessionJson> {

    private static final String TOPIC = "/topic/session";
    private final static List<String> TABLES = List.of("aam_session");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_AGENDA_READ};

    private final StreamStatusService streamStatusService;

    public SessionNotificationProducer(NotificationSender notificationSender,
                                       SimpUserRegistry simpUserRegistry,
                                       StreamStatusService streamStatusService) {
        super(notificationSender, simpUserRegistry);
        this.streamStatusService = streamStatusService;
    }

    /**
     * The body is empty on purpose: the method only carries the Springwolf AsyncAPI annotation
     * that documents this channel and its payload type.
     */
    @AsyncPublisher(
            operation = @AsyncOperation(
                    channelName = "endpoint: " + "/stomp/notifications" +
                            " topic: " + TOPIC,
                    description = "Web API websocket sending changed session data." +
                            " Endpoint is on the wss://serverIP:443/stomp/notifications." +
                            " Then you need to subscribe to the topic /topic/session."))
    public void documentThis(JsonRpcNotificationSession notification) {
    }

    /**
     * Names the generic payload, a list of notification items with SessionJson data, as a concrete
     * class so the documented operation has a fixed message type.
     */
    protected static class JsonRpcNotificationSession extends JsonRpcNotification<List<NotificationItem<SessionJson>>> {}

    /**
     * Two items count as similar when their session ids are equal; action and other fields play no
     * part.
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<SessionJson> ev1, NotificationItem<SessionJson> ev2) {
        return ev1.getData().getId().equals(ev2.getData().getId());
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
    public void processNotify(BaseEvent apiEvent) {
        if (apiEvent.getTable().equals("aam_session")) {
            processAamSession(apiEvent);
        }
    }

    /**
     * Example: an UPDATED event with sched false and status INACTIVE takes the no-data branch,
     * while the same event with sched true reads the stream instead. If parsing yields null,
     * nothing is sent at all.
     */
    private void processAamSession(BaseEvent apiEvent) {
        AamSession aamSession = NotificationUtil.parseProperties(apiEvent, AamSession.class);
        if (aamSession != null) {
            if (apiEvent.getAction().equals(WsActionType.REMOVED) ||
                        (apiEvent.getAction().equals(WsActionType.UPDATED) &&
                        !aamSession.isSched() && aamSession.getStatusEnum().equals(NetspkEAamSourceStatus.INACTIVE))) {
                notify(null, apiEvent.getAction(), true);
            } else {
                try {
                    // A missing stream, shown either by a null result or by NoRecordException,
                    // means no notification for this event.
                    var notifySession = streamStatusService.getStream(aamSession.getId());
                    if (notifySession != null) notify(notifySession, apiEvent.getAction());
                } catch (NoRecordException ignore) { }
            }
        }
    }

}
