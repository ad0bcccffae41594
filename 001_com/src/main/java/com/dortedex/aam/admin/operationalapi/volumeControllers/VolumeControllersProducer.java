/*
 * Turns database change events for volume zones and their related rows into VolumeController
 * notifications on the volume-controllers websocket topic. processNotify dispatches each event by
 * table name. Sink, bind, prop and prop-category changes are traced back to their owning zone,
 * which is reloaded and passed to processFullZone, while zone changes are handled directly.
 * processFullZone builds the full controller through VolumeControllersUtil, reading binds and
 * sinks through the injected DAOs, and hands it to the inherited notify. Zones not of VOLUME type
 * are dropped at each step, and a removed zone is reported with a stub built from the event alone.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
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

/**
 * The bean is created unless the property VolumeControllersProducer.allowed is set to false; a
 * missing property counts as enabled.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "VolumeControllersProducer", name = "allowed", matchIfMissing = true)
public class VolumeControllersProducer extends BaseProducer<VolumeController> {
    /**
     * Returned by getTopic; it must match the topic named in the AsyncAPI description below, which
     * clients subscribe to.
     */
    private static final String TOPIC = "/topic/volumecontrollers";
    /**
     * Each entry needs a matching case in processNotify, otherwise events for that table only log
     * an error.
     */
    private static final List<String> TABLES = List.of("aam_zone", "aam_zone_sink", "aam_zone_bind", "aam_prop", "aam_prop_category");
    /**
     * Returned as-is by getPermissions.
     */
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_MUTE_API};

    private final AamZoneDao aamZoneDao;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamZoneBindDao aamZoneBindDao;
    private final AamPropDao aamPropDao;

    public VolumeControllersProducer(NotificationSender notificationSender,
                                     SimpUserRegistry simpUserRegistry,
                                     AamZoneDao aamZoneDao,
                                     AamZoneSinkDao aamZoneSinkDao,
                                     AamZoneBindDao aamZoneBindDao,
                                     AamPropDao aamPropDao
    ) {
        super(notificationSender, simpUserRegistry);
        this.aamZoneDao = aamZoneDao;
        this.aamZoneSinkDao = aamZoneSinkDao;
        this.aamZoneBindDao = aamZoneBindDao;
        this.aamPropDao = aamPropDao;
    }

    /**
     * The body is empty because only the annotation matters: Springwolf reads it to document the
     * channel, and the parameter type gives the payload schema.
     */
    @AsyncPublisher(operation = @AsyncOperation(channelName =
            "endpoint: /api/v1.1/notifications topic: /topic/volumecontrollers",
            description =
                    "Operational API websocket sending changed volumeControllers data. " +
                            "Endpoint is on the wss://serverIP:443/api/v1.1/notifications. " +
                            "Then you need to subscribe to the topic /topic/volumecontrollers."))
    public void documentThis(JsonRpcNotificationVolumeController notification) {
    }

    /**
     * A concrete subclass fixes the generic payload type so the documentation tooling can describe
     * it.
     */
    protected static class JsonRpcNotificationVolumeController extends JsonRpcNotification<List<NotificationItem<VolumeController>>> {
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {

        // Table names are compared as exact strings, so they must match the entries in TABLES.
        switch (apiEvent.getTable()) {
            case "aam_zone":
                processZone(apiEvent);
                break;
            case "aam_zone_sink":
                processZoneSink(apiEvent);
                break;
            case "aam_zone_bind":
                processZoneBind(apiEvent);
                break;
            case "aam_prop":
                processProp(apiEvent);
                break;
            case "aam_prop_category":
                processPropCategory(apiEvent);
                break;
            default:
                // An event for a table not handled here is logged and dropped without any
                // notification.
                log.error("Unknown table");
        }
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<VolumeController> ev1, NotificationItem<VolumeController> ev2) {
        // Items count as similar when their controller ids are equal strings, whatever the rest of
        // the data holds.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public SecEPermission[] getPermissions() {
        return PERMISSIONS;
    }

    private void processPropCategory(BaseEvent apiEvent) {
        // A category change only matters through the prop it belongs to, so the prop is reloaded
        // by its id.
        final AamPropCategory propCategory = NotificationUtil.parseProperties(apiEvent, AamPropCategory.class);
        if (propCategory == null) {
            return;
        }
        try {
            // The loaded prop is filtered in processPropFull like a directly changed prop, so only
            // ZONE props reach a zone lookup.
            final AamProp aamProp = aamPropDao.loadPropById(propCategory.getPropid());
            processPropFull(aamProp);
        } catch (NoRecordException e) {
            // the prop no longer exists, nothing to notify
            return;
        }
    }

    private void processProp(BaseEvent apiEvent) {
        final AamProp prop = NotificationUtil.parseProperties(apiEvent, AamProp.class);
        // A null parse result is handled by the null check in processPropFull.
        processPropFull(prop);
    }

    private void processPropFull(AamProp prop) {
        // Only props attached to a zone can affect a volume controller; the prop's objectid is
        // used as that zone's id.
        if (prop == null || prop.getNetspkEAamPropType() != NetspkEAamPropType.ZONE) {
            return;
        }
        // The zone type is checked again after loading, so a zone of another type with that id is
        // still ignored.
        final AamZone zone = aamZoneDao.getAamZone(prop.getObjectid().intValue(), NetspkEAamZoneType.VOLUME);
        if (zone == null || zone.getTypeEnum() != NetspkEAamZoneType.VOLUME) {
            return;
        }
        processFullZone(zone, WsActionType.UPDATED);
    }

    private void processZoneBind(BaseEvent apiEvent) {
        final AamZoneBind zoneBind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
        if (zoneBind == null) {
            return;
        }
        final AamZone zone = aamZoneDao.getAamZone(zoneBind.getZoneid().intValue(), NetspkEAamZoneType.VOLUME);
        if (zone == null || zone.getTypeEnum() != NetspkEAamZoneType.VOLUME) {
            return;
        }
        processFullZone(zone, WsActionType.UPDATED);
    }

    private void processZoneSink(BaseEvent apiEvent) {
        final AamZoneSink zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
        if (zoneSink == null) {
            return;
        }
        final AamZone zone = aamZoneDao.getAamZone(zoneSink.getZoneid().intValue(), NetspkEAamZoneType.VOLUME);
        if (zone == null || zone.getTypeEnum() != NetspkEAamZoneType.VOLUME) {
            return;
        }
        processFullZone(zone, WsActionType.UPDATED);
    }

    private void processFullZone(AamZone zone, WsActionType wsActionType) {
        // Binds and sinks are read fresh through the DAOs, so the notification carries the zone's
        // full current state, not just the changed row.
        VolumeController volumeController = VolumeControllersUtil.transformToJson(zone, aamZoneBindDao, aamZoneSinkDao);
        notify(volumeController, wsActionType);
    }

    private void processZone(BaseEvent apiEvent) {
        AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);
        if (zone == null || zone.getTypeEnum() != NetspkEAamZoneType.VOLUME) {
            return;
        }
        // The id is taken from the event's primary key and overwrites whatever id the parsed
        // properties held.
        zone.setId(apiEvent.getPrimaryKey());
        // A removed zone is not reloaded; a stub with the id and name, empty targets and content
        // classes, volume offset 0.0, limits 0 and mute off is sent with the REMOVED action.
        if (apiEvent.getAction().equals(WsActionType.REMOVED)) {
            VolumeController volumeController = new VolumeController();
            volumeController.setId(zone.getId().toString());
            volumeController.setTargets(List.of());
            volumeController.setContentClasses(List.of());
            volumeController.setNiceName(zone.getName());
            volumeController.setMuted(false);
            volumeController.setVolumeOffset(0.0);
            volumeController.setMaxPositiveVolumeOffset(0);
            volumeController.setMaxNegativeVolumeOffset(0);
            volumeController.setAllowMute(false);
            notify(volumeController, apiEvent.getAction());
        } else {
            // For other actions the parsed row is replaced by a fresh load of the zone, and the
            // event's own action is passed on.
            zone = aamZoneDao.getAamZone(zone.getId().intValue(), NetspkEAamZoneType.VOLUME);
            processFullZone(zone, apiEvent.getAction());
        }
    }

}
