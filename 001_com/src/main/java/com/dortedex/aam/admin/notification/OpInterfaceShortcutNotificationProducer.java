/*
 * Turns database changes to paging zones and their bindings into shortcut notifications on the
 * operator-interface topic. processNotify routes each event by table. An aam_zone row is checked
 * directly for the PAGING type, while an aam_zone_bind row is resolved to its zone through the
 * zone DAO and is always reported as UPDATED. Either path is skipped when the temporary DAO
 * returns any ZONE-type record for that zone id. The private notify builds an id-only ShortcutJson
 * for removals, or loads the full shortcut from OpInterfaceService, and passes it to the inherited
 * notify.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.ShortcutJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDaoImpl;
import com.dortedex.aam.admin.service.OpInterfaceService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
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
@ConditionalOnProperty(prefix = "OpInterfaceNotificationProducer", name = "allowed", matchIfMissing = true)
public class OpInterfaceShortcutNotificationProducer extends BaseProducer<ShortcutJson> {

    private final OpInterfaceService opInterfaceService;
    private final AamTemporaryDao aamTemporaryDao;
    private final AamZoneDaoImpl aamZoneDaoImpl;

    /**
     * STOMP destination that subscribers listen on; it is also spliced into the AsyncAPI channel
     * name below.
     */
    private static final String TOPIC = "/topic/opinterface/shortcut";
    /**
     * Lower-case table names this producer accepts; processNotify switches on the same strings, so
     * a table added here needs a matching case there.
     */
    private static final List<String> TABLES = List.of("aam_zone", "aam_zone_bind");

    /**
     * Returned from getPermissions; the single entry ties this topic to paging read access.
     */
    private static final SecEPermission[] PERMISSIONS = new SecEPermission[] {
            SecEPermission.AAM_PAGING_READ
    };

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
     * Package-private constructor for Spring injection; the sender and user registry go to
     * BaseProducer, and the three lookups are kept for the notify paths.
     */
    OpInterfaceShortcutNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, OpInterfaceService opInterfaceService, AamTemporaryDao aamTemporaryDao, AamZoneDaoImpl aamZoneDaoImpl) {
        super(notificationSender, simpUserRegistry);
        this.opInterfaceService = opInterfaceService;
        this.aamTemporaryDao = aamTemporaryDao;
        this.aamZoneDaoImpl = aamZoneDaoImpl;
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<ShortcutJson> ev1, NotificationItem<ShortcutJson> ev2) {
        // Two queued items count as similar when their shortcut ids are equal; the action and the
        // other fields are not compared.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "aam_zone":
                notifyZone(apiEvent);
                break;
            case "aam_zone_bind":
                notifyZoneBind(apiEvent);
                break;
            default:
                // Events for any other table are logged and dropped without a notification.
                log.error("Unknown table");
                break;
        }
    }

    private void notifyZoneBind(BaseEvent apiEvent) {
        AamZoneBind zoneBind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
        if (zoneBind != null) {
            // The bind row only carries the zone id, so the zone is loaded to learn its type; a
            // missing zone ends the handling without a notification.
            Optional<ZoneJson> aamZoneOptional = aamZoneDaoImpl.findById(zoneBind.getZoneid());
            if (aamZoneOptional.isPresent() && aamZoneOptional.get().getType().equals(NetspkEAamZoneType.PAGING)) {
                // A non-empty result for the ZONE temporary type suppresses the notification.
                if (aamTemporaryDao.findByObjectIdAndTypes(aamZoneOptional.get().getId(),
                        List.of(NetspkEAamTemporaryType.ZONE.getCode())).isEmpty()) {
                    // A bind insert, update or delete all lead here, and each is reported as an
                    // UPDATED zone rather than with the bind's own action.
                    notify(aamZoneOptional.get().getId(), WsActionType.UPDATED);
                }
            }
        }
    }

    private void notifyZone(BaseEvent apiEvent) {
        AamZone zone = NotificationUtil.parseProperties(apiEvent,AamZone.class);
        // The type is read from the event's row, not from the database, so a deleted paging zone
        // still qualifies.
        if (zone != null && zone.getTypeEnum().equals(NetspkEAamZoneType.PAGING)) {
            if (aamTemporaryDao.findByObjectIdAndTypes(zone.getId(), List.of(NetspkEAamTemporaryType.ZONE.getCode())).isEmpty()) {
                notify(zone.getId(), apiEvent.getAction());
            }
        }
    }

    private void notify(Integer id, WsActionType action) {
        // For removals only the id is sent and getShortcut is not called; for example, a deleted
        // zone 7 produces a ShortcutJson whose id is 7 and whose other fields are unset.
        if (action.equals(WsActionType.REMOVED)) {
            ShortcutJson data = new ShortcutJson();
            data.setId(id);
            notify(data, action);
        } else {
            notify(opInterfaceService.getShortcut(id), action);
        }
    }

    /**
     * Payload shape of the topic, a JSON-RPC notification wrapping a list of shortcut items,
     * referenced only by documentThis.
     */
    protected static class JsonRpcNotificationShortcut extends JsonRpcNotification<List<NotificationItem<ShortcutJson>>> {   }

    /**
     * Springwolf reads this annotation to describe the channel in the AsyncAPI document; the
     * method body does nothing.
     */
    @AsyncPublisher(
            operation = @AsyncOperation(
                    channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
                    description = "Web API websocket sending changed operator interface data. " +
                            "Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic " + TOPIC + "."
            )
    )
    public void documentThis(OpInterfaceShortcutNotificationProducer.JsonRpcNotificationShortcut notification) {
        // this is fake implementation only for doc
    }
}
