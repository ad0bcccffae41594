/*
 * Republishes the complete network diagnostic picture on /topic/networkdiag each time the
 * aam_dev_screening_history table changes. processNotify ignores what changed and asks
 * MulticastCheckService for a fresh snapshot, which it sends as UPDATED through the inherited
 * notify method. AAM_GLOBAL_SETTINGS_READ is the permission this class gives its BaseProducer
 * base.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.multicastcheck.NetworkDiagnosticJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.service.MulticastCheckService;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * The bean exists unless NetworkDiagNotificationProducer.allowed is set to false; a missing
 * property counts as allowed.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "NetworkDiagNotificationProducer", name = "allowed", matchIfMissing = true)
public class NetworkDiagNotificationProducer extends BaseProducer<NetworkDiagnosticJson> {

        private static final String TOPIC = "/topic/networkdiag";

    private static final List<String> TABLES = List.of("aam_dev_screening_history");
    private static final SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_GLOBAL_SETTINGS_READ};
    /**
     * The only data source; no field of the incoming event reaches the payload.
     */
    private final MulticastCheckService multicastCheckService;

    @AsyncPublisher(operation = @AsyncOperation(channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
            description = "Web API websocket sending changed network diagnostic data. " +
                    "Endpoint is on the wss://serverIP:443/stomp/notifications. " +
                    "Then you need to subscribe to the topic " + TOPIC + "."))
    public void documentThis(final NetworkDiagNotificationProducer.JsonRpcNotificationNetworkDiagnostic notification) {
        // documentation only to add into swagger
    }

    protected static class JsonRpcNotificationNetworkDiagnostic extends JsonRpcNotification<List<NotificationItem<NetworkDiagnosticJson>>> {
    }

    public NetworkDiagNotificationProducer(NotificationSender sender, SimpUserRegistry simpUserRegistry, MulticastCheckService multicastCheckService) {
        super(sender, simpUserRegistry);
        this.multicastCheckService = multicastCheckService;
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

    /**
     * Never reports two items as similar, even when they carry identical diagnostics, so each
     * snapshot stands on its own.
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<NetworkDiagnosticJson> ev1, NotificationItem<NetworkDiagnosticJson> ev2) {
        return false;
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // Every change, whatever the row or action, leads to one full recomputation, so an insert
        // and a delete send the same kind of snapshot.
        NetworkDiagnosticJson networkDiagnosticJson = multicastCheckService.getNetDiagnostics();
        // The action is UPDATED even when a history row was added or removed.
        notify(networkDiagnosticJson, WsActionType.UPDATED);
    }
}
