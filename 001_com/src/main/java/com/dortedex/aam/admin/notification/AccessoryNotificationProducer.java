/*
 * Turns database change events on five accessory-related tables into accessory notifications on
 * the accessory topic, readable with the accessory read permission. processNotify dispatches each
 * event by table name, and each handler parses the row and works out which accessory it belongs
 * to. notifyAccessory then loads that accessory's current JSON through AccessoryService before
 * handing it to the inherited notify. Rows of the stat, control and device tables are reported as
 * an UPDATED of their accessory, while accessory and zone-accessory rows keep the event's own
 * action.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.AccessoryJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryStat;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.service.AccessoryService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean when the property AccessoryNotificationProducer.allowed is missing, and
 * skips it when the property is set to false.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "AccessoryNotificationProducer", name = "allowed", matchIfMissing = true)
public class AccessoryNotificationProducer extends BaseProducer<AccessoryJson> {

    private static final String TOPIC = "/topic/accessory";
    /**
     * Each table listed here needs a matching case in processNotify; a table without one is only
     * logged as unknown.
     */
    private static final List<String> TABLES = List.of(
            "aam_dev_accessory",
            "aam_dev_accessory_control",
            "aam_dev_accessory_stat",
            "aam_zone_accessory",
            "aam_dis_dev");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ACCESSORY_READ};

    private final AccessoryService accessoryService;
    private final AamDevAccessoryDao aamDevAccessoryDao;
    private final AamDevDao aamDevDao;

    AccessoryNotificationProducer(
            NotificationSender notificationSender,
            SimpUserRegistry simpUserRegistry,
            AccessoryService accessoryService,
            AamDevAccessoryDao aamDevAccessoryDao,
            AamDevDao aamDevDao) {
        super(notificationSender, simpUserRegistry);
        this.accessoryService = accessoryService;
        this.aamDevAccessoryDao = aamDevAccessoryDao;
        this.aamDevDao = aamDevDao;
    }

    /**
     * The body is empty: the method exists so that Springwolf's annotation documents the topic,
     * its endpoint and its payload type in the AsyncAPI description.
     */
    @AsyncPublisher(
            operation =
                    @AsyncOperation(
                            channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
                            description =
                                    "Web API websocket sending changed accessories data. Endpoint is on"
                                            + " the wss://serverIP:443/stomp/notifications. Then you need to subscribe to"
                                            + " the topic "
                                            + TOPIC + "."))
    public void documentThis(AccessoryNotificationProducer.JsonRpcNotificationAccessory notification) {}

    /**
     * Gives the notification payload, a list of accessory items, a concrete named type for that
     * documentation.
     */
    protected static class JsonRpcNotificationAccessory
            extends JsonRpcNotification<java.util.List<NotificationItem<AccessoryJson>>> {}

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public SecEPermission[] getPermissions() {
        return PERMISSIONS;
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<AccessoryJson> ev1, NotificationItem<AccessoryJson> ev2) {
        // Two items are similar when their accessories have the same id, whatever their action
        // types.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "aam_dev_accessory" -> {
                processDevAccessory(apiEvent);
            }
            case "aam_dis_dev" -> {
                processDisDev(apiEvent);
            }
            case "aam_zone_accessory" -> {
                processZoneAccessory(apiEvent);
            }
            case "aam_dev_accessory_stat" -> {
                processDevAccessoryStat(apiEvent);
            }
            case "aam_dev_accessory_control" -> {
                processDevAccessoryControl(apiEvent);
            }
            default -> {
                log.error("Unknown table");
            }
        }
    }

    private void processDevAccessoryStat(BaseEvent apiEvent) {
        AamDevAccessoryStat aamDevAccessoryStat = NotificationUtil.parseProperties(
                        apiEvent, AamDevAccessoryStat.class);
        // A null result from parsing means there is no usable row, so nothing is sent.
        if (aamDevAccessoryStat != null) {
            notifyAccessory(aamDevAccessoryStat.getAccessoryid(), WsActionType.UPDATED);
        }
    }

    /**
     * A control row belongs to its accessory, so any change of it is reported as an UPDATED of
     * that accessory.
     */
    private void processDevAccessoryControl(BaseEvent apiEvent) {
        AamDevAccessoryControl aamDevAccessoryControl = NotificationUtil.parseProperties(
                        apiEvent, AamDevAccessoryControl.class);
        if (aamDevAccessoryControl != null) {
            notifyAccessory(aamDevAccessoryControl.getAccessoryid(), WsActionType.UPDATED);
        }
    }

    /**
     * Device rows name their device by string id, so the device is looked up first and then the
     * accessory attached to it. If no device matches, nothing is sent. A NoRecordException from
     * the lookups, such as for a device with no accessory, ends the handling silently.
     */
    private void processDisDev(BaseEvent apiEvent) {
        AamDisDev aamDisDev = NotificationUtil.parseProperties(apiEvent, AamDisDev.class);
        try {
            Optional<AamDev> aamDev = aamDevDao.getDevice(aamDisDev.getStringid());
            if (aamDev.isPresent()) {
                AamDevAccessory aamDevAccessory = aamDevAccessoryDao.findByDevId(aamDev.get().getId());
                notifyAccessory(aamDevAccessory.getId(), WsActionType.UPDATED);
            }
        } catch (NoRecordException ex) {
            return;
        }
    }

    private void processDevAccessory(BaseEvent apiEvent) {
        AamDevAccessory aamDevAccessory = NotificationUtil.parseProperties(apiEvent, AamDevAccessory.class);
        if (aamDevAccessory != null) {
            // The event's own action is forwarded, so deleting an accessory sends a REMOVED item
            // carrying just its id.
            notifyAccessory(aamDevAccessory.getId(), apiEvent.getAction());
        }
    }

    private void processZoneAccessory(BaseEvent apiEvent) {
        AamZoneAccessory aamZoneAccessory = NotificationUtil.parseProperties(apiEvent, AamZoneAccessory.class);

        if (aamZoneAccessory != null) {
            // The action of the link row is forwarded as the accessory's action.
            notifyAccessory(aamZoneAccessory.getAccessoryid(), apiEvent.getAction());
        }
    }

    /**
     * For REMOVED it builds a bare JSON with only the id, since there may be nothing left to load.
     * For any other action it reloads the full accessory through AccessoryService, so the item
     * shows current data rather than the changed row. Example: a stat row for accessory 12 becomes
     * getOne(12) sent as UPDATED.
     */
    private void notifyAccessory(int id, WsActionType actionType) {
        AccessoryJson accessoryJson = new AccessoryJson();
        if (actionType.equals(WsActionType.REMOVED)) {
            accessoryJson.setId(id);
        } else {
            accessoryJson = accessoryService.getOne(id);
        }
        notify(accessoryJson, actionType);
    }
}
