/*
 * Publishes licence status on /topic/licensestatus for users with the dashboard read permission.
 * processNotify parses the changed lic_axis_licence_states row, converts it with
 * LicenseUtil.transformToJson and sends it with the event's action. The same table also drives
 * LicenseCacheEvictListener, which resets the DAO's licence state.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.settings.license.LicenseStatusJson;
import com.dortedex.aam.admin.util.LicenseUtil;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "LicenseStatusNotificationProducer", value = "allowed", matchIfMissing = true)
public class LicenseStatusNotificationProducer extends BaseProducer<LicenseStatusJson> {
    private static final String TOPIC = "/topic/licensestatus";
    private static final List<String> TABLES = List.of("lic_axis_licence_states");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_DASHBOARD_READ};

    LicenseStatusNotificationProducer(NotificationSender notificationSender,
                                      SimpUserRegistry simpUserRegistry) {
        super(notificationSender, simpUserRegistry);
    }

    /**
     * Empty on purpose: the Springwolf annotation documents the /topic/licensestatus payload
     * through the parameter type.
     */
    @AsyncPublisher(operation = @AsyncOperation(
            channelName = "endpoint: /stomp/notifications topic: /topic/licensestatus",
            description = "Web API websocket sending changed licensestatus data. " +
                    "Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to " +
                    "subscribe to the topic /topic/licensestatus."
    ))
    public void documentThis(JsonRpcNotificationLicenseStatusJson notification) {

    }

    /**
     * Concrete subclass that fixes the generic payload type for the documentation.
     */
    protected static class JsonRpcNotificationLicenseStatusJson
            extends JsonRpcNotification<List<NotificationItem<LicenseStatusJson>>> {
    }

    /**
     * Process notification events
     *
     * @param apiEvent base event log containing data from notification
     *
     */
    @Override
    public void processNotify(BaseEvent apiEvent) {
        LicAxisLicenceStates licAxisLicenceStates = NotificationUtil.parseProperties(apiEvent, LicAxisLicenceStates.class);
        // The row comes from the event properties and not from the DAO, so the payload reflects
        // exactly the values carried by the event.
        LicenseStatusJson licenseStatusJson = LicenseUtil.transformToJson(Optional.of(licAxisLicenceStates));
        notify(licenseStatusJson, apiEvent.getAction());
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
    protected boolean isSimilarEvent(NotificationItem<LicenseStatusJson> ev1, NotificationItem<LicenseStatusJson> ev2) {
        // Every pair of items counts as similar, whatever their contents, because there is only
        // one licence status to report.
        return true;
    }
}
