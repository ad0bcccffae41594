/*
 * Publishes changed volume-control zones on /topic/volumecontrol when a zone, one of its child
 * rows, a property or a property category changes. Each handler narrows its row to a zone id.
 * Zones must be of type VOLUME, and sink, accessory and bind rows carry zoneid. Properties of type
 * ZONE point at their zone through objectid, and property categories are first loaded back to
 * their property. notifyZone sends an id-only payload for removals or the VolumeControlJson from
 * VolumeControlService, and sends nothing when that load fails.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.VolumeControlJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.service.VolumeControlService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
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
 * Spring creates this bean unless VolumeControlNotificationProducer.allowed is set to false; a
 * missing property still creates it.
 */
@Component
@ConditionalOnProperty(prefix = "VolumeControlNotificationProducer", name = "allowed", matchIfMissing = true)
@Slf4j
public class VolumeControlNotificationProducer extends BaseProducer<VolumeControlJson> {

  private static final String TOPIC = "/topic/volumecontrol";
  /**
   * The six names must each match a case in processNotify, or their events only reach the "Unknown
   * table" log.
   */
  private static final List<String> TABLES = List.of("aam_zone", "aam_zone_sink", "aam_zone_accessory",
      "aam_zone_bind", "aam_prop", "aam_prop_category");
  private static final SecEPermission[] PERMISSIONS = new SecEPermission[] {SecEPermission.AAM_VOLUME_CONTROLLER_READ};
  private final VolumeControlService volumeControlService;
  private final AamPropDao aamPropDao;

  VolumeControlNotificationProducer(
      NotificationSender notificationSender,
      SimpUserRegistry simpUserRegistry,
      VolumeControlService volumeControlService, AamPropDao aamPropDao) {
    super(notificationSender, simpUserRegistry);
    this.volumeControlService = volumeControlService;
    this.aamPropDao = aamPropDao;
  }

  @AsyncPublisher(operation = @AsyncOperation(
      channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
      description = "Web API websocket sending changed volumecontrol data. " +
          "Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to " +
          "the topic " + TOPIC + ".")
  )
  public void documentThis(JsonRpcNotificationVolumeControlJson notification) {
    // Empty method just for documentation
  }

  /**
   * Concrete payload class for the empty annotated documentThis, naming the list of
   * VolumeControlJson items for the documentation.
   */
  protected static class JsonRpcNotificationVolumeControlJson extends JsonRpcNotification<List<NotificationItem<VolumeControlJson>>> {
  }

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

  /**
   * Compares string ids; removal items build theirs with Integer.toString, so zone 42 is sent as
   * "42".
   */
  @Override
  protected boolean isSimilarEvent(NotificationItem<VolumeControlJson> ev1, NotificationItem<VolumeControlJson> ev2) {
    return ev1.getData().getId().equals(ev2.getData().getId());
  }

  @Override
  public void processNotify(BaseEvent apiEvent) {
      switch (apiEvent.getTable()) {
        case "aam_zone" -> {
          processZone(apiEvent);
        }
        case "aam_zone_sink" -> {
          processZoneSink(apiEvent);
        }
        case "aam_zone_accessory" -> {
          processZoneAccessory(apiEvent);
        }
        case "aam_zone_bind" -> {
          processZoneBind(apiEvent);
        }
        case "aam_prop" -> {
          processProp(apiEvent);
        }
        case "aam_prop_category" -> {
          processPropCategory(apiEvent);
        }
        default -> {
          log.error("Unknown table");
        }
      }
  }

  /**
   * Loads the owning property by propid and reports an UPDATED of that property's zone, whatever
   * the category action. A property that no longer exists raises NoRecordException, which ends
   * processing without sending.
   */
  private void processPropCategory(BaseEvent apiEvent) {
    AamPropCategory propCategory = NotificationUtil.parseProperties(apiEvent, AamPropCategory.class);
    if (propCategory == null) return;
    try {
      AamProp aamProp = aamPropDao.loadPropById(propCategory.getPropid());
      processPropFull(aamProp, WsActionType.UPDATED);
    } catch (NoRecordException ignored) {}
  }

  /**
   * No null check is needed here because processPropFull handles a null parse result. The event
   * action is forwarded, so removing a ZONE-type property sends a REMOVED item for its zone id.
   */
  private void processProp(BaseEvent apiEvent) {
    AamProp prop = NotificationUtil.parseProperties(apiEvent, AamProp.class);
    processPropFull(prop, apiEvent.getAction());
  }

  /**
   * Properties of other types, and null, are ignored; for ZONE type the objectid is used as the
   * zone id.
   */
  private void processPropFull(AamProp prop, WsActionType actionType) {
    if (prop != null && prop.getNetspkEAamPropType() == NetspkEAamPropType.ZONE) {
      notifyZone(prop.getObjectid(), actionType);
      return;
    }
  }

  /**
   * Only zones of type VOLUME reach notifyZone, and they keep the event's own action.
   */
  private void processZone(BaseEvent apiEvent) {
    AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);
    if (zone == null || !zone.getTypeEnum().equals(NetspkEAamZoneType.VOLUME)) return;
    notifyZone(zone.getId(), apiEvent.getAction());
  }

  /**
   * Sink, accessory and bind changes are reported as UPDATED of the parent zone, even when the
   * child row was removed and without checking the zone type.
   */
  private void processZoneSink(BaseEvent apiEvent) {
    AamZoneSink zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
    if (zoneSink == null) return;
    notifyZone(zoneSink.getZoneid(), WsActionType.UPDATED);
  }

  private void processZoneAccessory(BaseEvent apiEvent) {
    AamZoneAccessory zoneAccessory = NotificationUtil.parseProperties(apiEvent, AamZoneAccessory.class);
    if (zoneAccessory == null) return;
    notifyZone(zoneAccessory.getZoneid(), WsActionType.UPDATED);
  }

  private void processZoneBind(BaseEvent apiEvent) {
    AamZoneBind zoneBind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
    if (zoneBind == null) return;
    notifyZone(zoneBind.getZoneid(), WsActionType.UPDATED);
  }

  /**
   * For REMOVED, only the id is sent, as a string; other actions send the zone loaded by getOne.
   */
  private void notifyZone(Integer id, WsActionType actionType) {
    VolumeControlJson data = null;
    if (actionType.equals(WsActionType.REMOVED)) {
      data = new VolumeControlJson();
      data.setId(id.toString());
    } else {
      try {
        data = volumeControlService.getOne(id);
      } catch (AxisErrorException ex) {
        // zone not available, nothing is sent
      }
    }
    // data is still null when getOne threw AxisErrorException, and this check relies on that to
    // skip sending.
    if (data != null) {
      notify(data, actionType);
    }
  }
}
