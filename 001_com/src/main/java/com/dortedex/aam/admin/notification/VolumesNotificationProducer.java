/*
 * Turns database changes on four property tables into volume notifications on the /topic/volumes
 * websocket topic. The base producer's process loop checks each queued DB event, lowercases its
 * table name and calls processNotify while holding the producer's lock. This class routes the
 * event by table, finds the owning property row (from the event's JSON or through the DAO), and
 * builds a site or zone volumes payload from the services. The payload goes through notify into
 * the base cache, where isSimilarEvent merges repeated changes for one zone, and the scheduled
 * sendMessage flushes the cache to the topic. The bean is created unless
 * VolumesNotificationProducer.allowed is set to false.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.SiteVolumesJson;
import com.dortedex.aam.admin.api.json.ZoneVolumesJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.VolumesNotificationEvent;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamPropCategoryStat;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.service.SiteService;
import com.dortedex.aam.admin.service.ZoneVolumeService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Producent udalostí o stave volumes.
 * notifikacia sa posala na endpoint /stomp/notifications topic /topic/volumes
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "VolumesNotificationProducer", name = "allowed", matchIfMissing = true)
public class VolumesNotificationProducer extends BaseProducer<VolumesNotificationEvent> {

    private static final String TOPIC = "/topic/volumes";
    /**
     * These names must match both the lowercased table names set by the base process loop and the
     * case labels in processNotify; a table listed here but not handled there only reaches the
     * error log.
     */
    private static final List<String> TABLES = List.of("aam_prop", "aam_prop_category", "aam_prop_stat", "aam_prop_category_stat");
    /**
     * Returned by getPermissions as the access right tied to this topic.
     */
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_SITE_READ};

    private final AamPropDao aamPropDao;
    private final SiteService siteService;
    private final ZoneVolumeService zoneVolumeService;

    /**
     * The sender and user registry go to the base class, which uses the registry in
     * hasActiveSubscription to see whether anyone is subscribed to TOPIC.
     */
    public VolumesNotificationProducer(NotificationSender sender, SimpUserRegistry simpUserRegistry, AamPropDao aamPropDao, SiteService siteService, ZoneVolumeService zoneVolumeService) {
        super(sender, simpUserRegistry);
        this.aamPropDao = aamPropDao;
        this.siteService = siteService;
        this.zoneVolumeService = zoneVolumeService;
    }

    /**
     * Metoda pre springwolf na len na ucely dokumentacie (metoda sa nema volat)
     */
    @AsyncPublisher(
            operation = @AsyncOperation(
                    channelName = "endpoint: /stomp/notifications. topic: " + TOPIC,
                    description = "Web API websocket sending changed volumes data. Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic " + TOPIC + ".")
    )
    public void documentThis(JsonRpcNotificationVolumesNotificationEvent notification) {
        // ak aj tak sa metoda vola tak treba potichu vybuchnut
    }

    /**
     * A named subclass fixes the generic parameters, so the documented payload has the shape
     * sendMessage sends: a JSON-RPC "update" whose params are the list of cached items.
     */
    protected static class JsonRpcNotificationVolumesNotificationEvent extends JsonRpcNotification<List<NotificationItem<VolumesNotificationEvent>>> {
    }

    /**
     * Zoznam tabuliek do ktorych je pripojeny
     *
     * @return zoznam tabuliek
     */
    @Override
    public List<String> getTables() {
        return TABLES;
    }

    /**
     * Urcuje topic kam produkuje notifikacie.
     *
     * @return topic
     */
    public String getTopic() {
        return TOPIC;
    }

    /**
     * Urcuje prava pristupu k notifikacii
     *
     * @return prava pristupu
     */
    public SecEPermission[] getPermissions() {
        return PERMISSIONS;
    }

    /**
     * Zisti, ci jedna udalost je rovnaka ako druha
     *
     * @param ev1 udalost1
     * @param ev2 udalost2
     * @return informacia, či su udalosti rovnaké
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<VolumesNotificationEvent> ev1, NotificationItem<VolumesNotificationEvent> ev2) {
        // Only events that carry zone volumes are compared. Site events never match, so each one
        // stays a separate cache entry. Two zone events with the same zone id merge in notify: for
        // example, two UPDATED events for zone 5 inside one flush become one item holding the
        // later data.
        return ev1.getData().getZoneVolumes() != null && ev2.getData().getZoneVolumes() != null
                && ev1.getData().getZoneVolumes().getZoneId().equals(ev2.getData().getZoneVolumes().getZoneId());
    }


    /**
     * Metoda na spracovanie udalosti z DB
     *
     * @param apiEvent udaje o udalosti, ktore boli ziskane z databazy*
     */
    @Override
    public void processNotify(BaseEvent apiEvent) {
        // Deletions stop here, so their row payload is never parsed and the handlers below see
        // only non-REMOVED actions.
        if (!apiEvent.getAction().equals(WsActionType.REMOVED)) {
            switch (apiEvent.getTable()) {
                case "aam_prop" -> {
                    processProp(apiEvent);
                }

                case "aam_prop_category" -> {
                    processPropCategory(apiEvent);
                }

                case "aam_prop_stat" -> {
                    processPropStat(apiEvent);
                }

                case "aam_prop_category_stat" -> {
                    processPropCategoryStat(apiEvent);
                }
                default -> {
                    // Reached only for a table that is missing from the case labels; the event is
                    // logged and dropped.
                    log.error("Unknown table"); //TODO nikdy by sem nemalo prist nikdy
                }
            }
        }
    }

    private void processProp(BaseEvent apiEvent) {
        // The changed row is itself the property, so it is read straight from the event's JSON
        // properties without a database call.
        AamProp aamProp = NotificationUtil.parseProperties(apiEvent, AamProp.class);
        convertAndNotify(aamProp, apiEvent.getAction());
    }

    private void processPropCategory(BaseEvent apiEvent) {
        AamPropCategory aamPropCategory = NotificationUtil.parseProperties(apiEvent, AamPropCategory.class);
        // A category row only points to its parent through propid, so the parent property is
        // loaded to find out which site or zone has to be resent.
        AamProp aamProp = aamPropDao.loadPropById(aamPropCategory.getPropid());
        convertAndNotify(aamProp, apiEvent.getAction());
    }

    private void processPropStat(BaseEvent apiEvent) {
        // A stat event carries no parsed row here; its primary key is used directly as the
        // property id to load.
        AamProp aamProp = aamPropDao.loadPropById(apiEvent.getPrimaryKey());
        convertAndNotify(aamProp, apiEvent.getAction());
    }

    private void processPropCategoryStat(BaseEvent apiEvent) {
        AamPropCategoryStat aamPropCategoryStat = NotificationUtil.parseProperties(apiEvent, AamPropCategoryStat.class);
        // As with categories, the stat row's propid leads to the parent property whose volumes are
        // rebuilt.
        AamProp aamProp = aamPropDao.loadPropById(aamPropCategoryStat.getPropid());
        convertAndNotify(aamProp, apiEvent.getAction());
    }

    /**
     * Konvertuje objekt ziskany z db na objekt k odoslaniu na websocket
     *
     * @param aamProp informacie o property ziskane z db
     */
    private void convertAndNotify(AamProp aamProp, WsActionType actionType) {
        VolumesNotificationEvent volumesEvent = new VolumesNotificationEvent();
        if (actionType.equals(WsActionType.REMOVED)) {
            notify(null, actionType, true);
        } else {
            // The property's object type decides which service builds the full volume list for
            // that site or zone; if the type is neither SITE nor ZONE, the event is queued with
            // both parts unset.
            if (aamProp.getObjectTypeEnum().equals(NetspkEAamPropType.SITE)) {
                SiteVolumesJson siteVolumesJson = siteService.listVolumes(aamProp.getObjectid());
                volumesEvent.setSiteVolumes(siteVolumesJson);
            }
            if (aamProp.getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)) {
                ZoneVolumesJson zoneVolumesJson = zoneVolumeService.listVolumes(aamProp.getObjectid());
                volumesEvent.setZoneVolumes(zoneVolumesJson);
            }
            // The two-argument notify queues the item without a reload flag; the base class drops
            // it if the cache already holds a single reload item.
            notify(volumesEvent, actionType);
        }
    }

}
