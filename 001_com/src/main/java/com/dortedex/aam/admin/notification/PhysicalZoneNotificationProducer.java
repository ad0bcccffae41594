/*
 * Publishes physical-zone changes on the physicalzone topic, built from events on the zone,
 * zone-sink and property tables. processNotify routes each event by table. A zone row must itself
 * be PHYSICAL. A sink row names its zone, and a ZONE-type property row names its zone through its
 * object id; both of these are reported as UPDATED. notifyZone is the single exit: removals send a
 * ZoneJson carrying only the id, and other actions reload the zone through AamZoneDao and send it
 * only if it exists and is still PHYSICAL.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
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
@ConditionalOnProperty(prefix = "PhysicalZoneNotificationProducer", name = "allowed", matchIfMissing = true)
public class PhysicalZoneNotificationProducer extends BaseProducer<ZoneJson> {

    private static final String TOPIC = "/topic/physicalzone";
    /**
     * Lower-case names matched against incoming events; each must have a case in processNotify.
     */
    private static final List<String> TABLES = List.of("aam_zone", "aam_zone_sink", "aam_prop");

    private final AamZoneDao aamZoneDao;

    /**
     * Single permission returned by getPermissions for this topic.
     */
    private static final SecEPermission[] PERMISSIONS = new SecEPermission[] {
        SecEPermission.AAM_ZONE_READ
    };

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }

    @Override
    public SecEPermission[] getPermissions() {
        return PERMISSIONS;
    }

    PhysicalZoneNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, AamZoneDao aamZoneDao) {
        super(notificationSender, simpUserRegistry);
        this.aamZoneDao = aamZoneDao;
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<ZoneJson> ev1, NotificationItem<ZoneJson> ev2) {
        // Items count as similar when their zone ids match.
        return ev1.getData().getId().equals(ev2.getData().getId());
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
            case "aam_prop":
                processProp(apiEvent);
                break;
            default:
                // Events for other tables are logged and ignored.
                log.error("Unknown table");
                break;
        }
    }

    private void processZone(BaseEvent apiEvent) {
        AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);
        if (zone != null) {
            // we want just physical zone
            if (zone.getTypeEnum().equals(NetspkEAamZoneType.PHYSICAL))
                notifyZone(zone.getId(), apiEvent.getAction());
        }
    }

    private void processZoneSink(BaseEvent apiEvent) {
        AamZoneSink zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
        if (zoneSink != null) {
            // Any sink change, including removal of the sink, counts as an update of its zone;
            // notifyZone's lookup later filters out non-physical zones.
            notifyZone(zoneSink.getZoneid(), WsActionType.UPDATED);
        }
    }

    private void processProp(BaseEvent apiEvent) {
        AamProp prop = NotificationUtil.parseProperties(apiEvent, AamProp.class);
        // Only property updates are followed; inserted or deleted properties send nothing.
        if (apiEvent.getAction().equals(WsActionType.UPDATED)) {
            if (prop != null) {
                // Property rows of other types are ignored; for ZONE rows the object id is taken
                // as the zone id.
                if (prop.getNetspkEAamPropType().equals(NetspkEAamPropType.ZONE)) {
                    notifyZone(prop.getObjectid(), WsActionType.UPDATED);
                }
            }
        }
    }

    private void notifyZone(int zoneId, WsActionType action) {
        ZoneJson zoneJson;
        // No lookup is done for removals; for zone 12 the client receives a ZoneJson with id 12
        // and the other fields unset.
        if (action.equals(WsActionType.REMOVED)) {
            zoneJson = new ZoneJson();
            zoneJson.setId(zoneId);
        } else {
            Optional<ZoneJson> zoneJsonOpt = aamZoneDao.findById(zoneId);
            // A missing zone, or one whose stored type is no longer PHYSICAL, ends here without a
            // notification.
            if (zoneJsonOpt.isPresent() && zoneJsonOpt.get().getType().equals(NetspkEAamZoneType.PHYSICAL)) {
                zoneJson = zoneJsonOpt.get();
            } else {
                return;
            }
        }
        notify(zoneJson, action);
    }

    /**
     * Payload shape documented for the topic, a JSON-RPC notification carrying a list of zone
     * items.
     */
    protected static class JsonRpcNotificationPhysicalZoneJson
            extends JsonRpcNotification<List<NotificationItem<ZoneJson>>> { }

    /**
     * Springwolf metadata describing the channel; the method exists only to carry it.
     */
    @AsyncPublisher(
        operation = @AsyncOperation(
                channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
                description = "Web API websocket sending changed physicalzone data. " +
                        "Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic " + TOPIC + "."
        )
    )
    public void documentThis(PhysicalZoneNotificationProducer.JsonRpcNotificationPhysicalZoneJson notification) {
        // this is fake implementation only for doc
    }
}
