/*
 * Sends a recomputed set of dashboard hints whenever a change to zones, zone sinks, network
 * address assignments or device sources may affect it. processNotify filters by table. Zone rows
 * pass only for physical or content zones, and zone-sink rows pass after their zone is loaded
 * through AamZoneDao and given the same type test. Device-source rows are skipped only for WEB
 * sources, and any other table always triggers. Every path that passes ends in
 * notifyDashboardHints, which takes the complete hints from DashboardService and sends them as
 * UPDATED; every pair of items is reported as similar.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.DashboardHintJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.service.DashboardService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "DashboardHintsNotificationProducer", name = "allowed", matchIfMissing = true)
public class DashboardHintsNotificationProducer extends BaseProducer<DashboardHintJson> {

    private static final String TOPIC = "/topic/dashboardhints";
    /**
     * net_interface_addr_assign has no case of its own in processNotify, so its events reach the
     * default branch and always trigger a refresh.
     */
    private static final List<String> TABLES = List.of("aam_zone", "aam_zone_sink", "net_interface_addr_assign", "aam_dev_source");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_DASHBOARD_READ};

    private final DashboardService dashboardService;
    private final AamZoneDao aamZoneDao;

    public DashboardHintsNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, DashboardService dashboardService, AamZoneDao aamZoneDao) {
        super(notificationSender, simpUserRegistry);
        this.dashboardService = dashboardService;
        this.aamZoneDao = aamZoneDao;
    }

    @AsyncPublisher(operation = @AsyncOperation(channelName = "endpoint: /stomp/notifications topic: " + TOPIC, description = "Web API websocket sending changed dashboardhints data. Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic /topic/dashboardhints."))
    public void documentThis(JsonRpcNotificationDashboardHintJson notification) {
        // nothing to do
    }

    protected static class JsonRpcNotificationDashboardHintJson extends JsonRpcNotification<List<NotificationItem<DashboardHintJson>>> {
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
    public boolean isSimilarEvent(NotificationItem<DashboardHintJson> ev1, NotificationItem<DashboardHintJson> ev2) {
        // Any two items count as similar, because each item carries the full hint set rather than
        // one row.
        return true;
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "aam_zone":
                processZone(apiEvent);
                break;
            case "aam_zone_sink":
                processZoneSink(apiEvent);
                break;
            case "aam_dev_source":
                processDevSource(apiEvent);
                break;
            default:
                // No filtering here: any table without its own case, such as
                // net_interface_addr_assign, causes a refresh.
                notifyDashboardHints();
                break;
        }
    }

    private void processZone(BaseEvent apiEvent) {
        AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);
        // The zone type comes from the event's row data; zones of any other type are ignored.
        if (zone != null && (zone.getTypeEnum().equals(NetspkEAamZoneType.PHYSICAL) || zone.getTypeEnum().equals(NetspkEAamZoneType.CONTENT))) {
            notifyDashboardHints();
        }
    }

    private void processZoneSink(BaseEvent apiEvent) {
        AamZoneSink zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
        if (zoneSink != null) {
            try {
                // The sink row holds only the zone id, so the zone is loaded to test its type. If
                // the zone row is gone, NoRecordException is caught and nothing is sent.
                AamZone zone = aamZoneDao.getAamZone(zoneSink.getZoneid());
                if (zone != null && (zone.getTypeEnum().equals(NetspkEAamZoneType.PHYSICAL) || zone.getTypeEnum().equals(NetspkEAamZoneType.CONTENT))) {
                    notifyDashboardHints();
                }
            } catch (NoRecordException e) {
                // nothing to do
            }
        }
    }

    private void processDevSource(BaseEvent apiEvent) {
        AamDevSource aamDevSource = NotificationUtil.parseProperties(apiEvent, AamDevSource.class);
        // Only a parsed WEB source is skipped. If parsing yields null, the refresh still happens,
        // because it is not known to be WEB.
        if(aamDevSource != null && NetspkEAamSourceType.WEB.equals(aamDevSource.getTypeEnum())) {
            return;
        }
        notifyDashboardHints();
    }

    private void notifyDashboardHints() {
        // The hints are recomputed in full on every trigger, whichever row changed.
        DashboardHintJson dashboardHintJson = dashboardService.getHints();
        notify(dashboardHintJson, WsActionType.UPDATED);
    }
}
