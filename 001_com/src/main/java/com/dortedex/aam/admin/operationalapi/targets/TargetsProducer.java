/*
 * Turns database change events from the site, property, zone, device, sink, source and stream
 * tables into Targets notifications for the /topic/targets websocket topic. processNotify routes
 * each event by table name to a handler, which parses the event payload, usually reloads the
 * affected entity with its children through the DAOs, converts it with TargetsService or
 * TargetsUtil and passes it to the inherited notify with an action type. Events on child tables
 * such as props, zone binds, zone sinks, sources, sink stats and streams are resolved to their
 * parent zone, site or device and mostly reported as UPDATED. The table list, topic, permission
 * array and similarity rule are supplied to BaseProducer through the overridden getters.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamStream;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamStreamDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSinkType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStreamType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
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
 * Without a havingValue, the condition matches unless the TargetsProducer.allowed property is set
 * to false, so the bean exists by default.
 */
@Component
@ConditionalOnProperty(prefix = "TargetsProducer", name = "allowed", matchIfMissing = true)
@Slf4j
public class TargetsProducer extends BaseProducer<Targets> {

  /**
   * Each name here has its own case in processNotify; a table added to this list without a
   * matching case only reaches the "Unknown table" log.
   */
  private static final List<String> TABLES =
          List.of("aam_site", "aam_prop", "aam_zone", "aam_zone_bind", "aam_zone_sink", "aam_dev",
              "aam_dis_dev", "aam_dev_sink", "aam_dev_sink_stat", "aam_dev_source", "aam_stream");
  private static final String TOPIC = "/topic/targets";
  private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_MUTE_API};

  private final TargetsService targetsService;

  private final AamPropDao aamPropDao;

  private final AamSiteDao aamSiteDao;

  private final AamZoneDao aamZoneDao;

  private final AamDevDao aamDevDao;

  private final AamDevSinkDao aamDevSinkDao;

  private final AamStreamDao aamStreamDao;

  public TargetsProducer(TargetsService targetsService, SimpUserRegistry simpUserRegistry,
                         NotificationSender notificationSender, AamPropDao aamPropDao,
                         AamSiteDao aamSiteDao, AamZoneDao aamZoneDao, AamDevDao aamDevDao,
                         AamDevSinkDao aamDevSinkDao, AamStreamDao aamStreamDao) {
    super(notificationSender, simpUserRegistry);
    this.targetsService = targetsService;
    this.aamPropDao = aamPropDao;
    this.aamSiteDao = aamSiteDao;
    this.aamZoneDao = aamZoneDao;
    this.aamDevDao = aamDevDao;
    this.aamDevSinkDao = aamDevSinkDao;
    this.aamStreamDao = aamStreamDao;
  }

  /*
    only AsyncAPI documentation
   */
  @AsyncPublisher(operation = @AsyncOperation(channelName = "endpoint: /api/v1.1/notifications "
      + "topic: /topic/targets", description = "Operational API websocket "
        + "sending changed targets data. Endpoint is on the wss://serverIP:443/api/v1.1/notifications. "
        + "Then you need to subscribe to the topic /topic/targets."))
  public void documentThis(JsonRpcNotificationTargets notification) {
  }

  /**
   * Concrete subtype that gives documentThis a non-generic parameter, so the payload shape, a list
   * of NotificationItem of Targets, can be described.
   */
  protected static class JsonRpcNotificationTargets extends JsonRpcNotification<List<NotificationItem<Targets>>> {
  }

  @Override
  public void processNotify(BaseEvent apiEvent) {
    // Most cases hand over the whole event; aam_dev passes only the primary key and action, with
    // no sink filter and no sink type, so every sink of that device is reported.
    switch (apiEvent.getTable()) {
      case "aam_site":
        processSite(apiEvent);
        break;
      case "aam_prop":
        processProp(apiEvent);
        break;
      case "aam_zone":
        processZone(apiEvent);
        break;
      case "aam_zone_bind":
        processZoneBind(apiEvent);
        break;
      case "aam_zone_sink":
        processZoneSink(apiEvent);
        break;
      case "aam_dev":
        processDevice(apiEvent.getPrimaryKey(), null, apiEvent.getAction(), null);
        break;
      case "aam_dis_dev":
        processDisDev(apiEvent);
        break;
      case "aam_dev_source":
        processDeviceSource(apiEvent);
        break;
      case "aam_dev_sink":
        processDeviceSink(apiEvent);
        break;
      case "aam_dev_sink_stat":
        processDeviceSinkStat(apiEvent);
        break;
      case "aam_stream":
        processStream(apiEvent);
        break;
      default:
        log.error("Unknown table");
        break;
    }
  }

  private void processStream(BaseEvent apiEvent) {
    AamStream stream = NotificationUtil.parseProperties(apiEvent, AamStream.class);

    if (stream == null) {
      return;
    }
    // Only RTP streams are followed; their streamid is looked up as a device sink id, and a stream
    // whose id matches no sink produces nothing.
    if (stream.getStreamid() != null
        && stream.getStreamtype() == NetspkEAamStreamType.RTP.getCode()) {
      aamDevSinkDao.getByIdOptional(stream.getStreamid())
          .ifPresent(aamDevSink -> processDeviceSink(aamDevSink.getId().intValue()));
    }
  }

  @Override
  public List<String> getTables() {
    return TABLES;
  }

  @Override
  protected boolean isSimilarEvent(NotificationItem<Targets> ev1, NotificationItem<Targets> ev2) {
    // Two items count as similar when their Targets ids are equal, so both must carry data with a
    // non-null id.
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


  /**
   * Routes by the owner type of the changed property: SITE reloads the site, ZONE reloads the
   * zone, DEV_SINK reloads the sink unless the property was removed, and any other type sends
   * nothing.
   */
  private void processProp(BaseEvent apiEvent) {
    AamProp prop = NotificationUtil.parseProperties(apiEvent, AamProp.class);

    if (prop == null) {
      return;
    }
    if (prop.getNetspkEAamPropType().equals(NetspkEAamPropType.SITE)) {
      AamSite site = aamSiteDao.getAamSiteWithProp(prop.getObjectid());
      if (site == null) {
        return;
      }
      Targets target = new Targets();
      targetsService.site2Target(target, site);
      // UPDATED is sent even when the property itself was removed, because the site still exists
      // and only its data changed.
      notify(target, WsActionType.UPDATED);
    } else if (prop.getNetspkEAamPropType().equals(NetspkEAamPropType.ZONE)) {
      processZone(prop.getObjectid().intValue());
    } else if (prop.getNetspkEAamPropType().equals(NetspkEAamPropType.DEV_SINK) &&
        apiEvent.getAction() != WsActionType.REMOVED) {
      processDeviceSink(prop.getObjectid().intValue());
    }
  }

  private void processZoneBind(BaseEvent apiEvent) {
    AamZoneBind bind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);

    if (bind == null) {
      return;
    }
    // A bind change reloads and re-reports its zone as UPDATED, whatever action the bind event
    // had.
    processZone(bind.getZoneid().intValue());
  }

  private void processZoneSink(BaseEvent apiEvent) {
    AamZoneSink sink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);

    if (sink == null) {
      return;
    }
    processZone(sink.getZoneid().intValue());
  }

  private void processSite(BaseEvent apiEvent) {
    AamSite site = NotificationUtil.parseProperties(apiEvent, AamSite.class);

    if (site == null) {
      return;
    }
    Targets target = new Targets();

    // The id is taken from the event's primary key rather than from the parsed payload before it
    // is used to look up the property.
    site.setId(apiEvent.getPrimaryKey());
    AamProp prop;
    // A failed property lookup of any kind is treated as "no property", so the site is still
    // reported with a null prop.
    try {
      prop = aamPropDao.loadByObjectIdAndObjectType(site.getId(),
          NetspkEAamPropType.SITE.getCode());
    } catch (Exception e) {
      prop = null;
    }
    site.setAamProp(prop);

    targetsService.site2Target(target, site);
    notify(target, apiEvent.getAction());
  }

  private void processZone(int zoneId) {
    processZone(zoneId, WsActionType.UPDATED, null);
  }


  /**
   * For REMOVED the row is gone, so the zone parsed from the event is used as is; for any other
   * action the zone is reloaded with its children and the passed zone is replaced.
   */
  private void processZone(int zoneId, WsActionType actionType, AamZone zoneNotif) {
    AamZone zone = zoneNotif;
    try {
      if (actionType != WsActionType.REMOVED) {
        zone = aamZoneDao.getAamZoneWithChildren(zoneId);
      }
      // Only PHYSICAL and CONTENT zones become targets; other zone types and a missing record send
      // nothing.
      if (zone != null && (zone.getTypeEnum().equals(NetspkEAamZoneType.PHYSICAL)
          || zone.getTypeEnum().equals(NetspkEAamZoneType.CONTENT))) {
        Targets target = new Targets();
        TargetsUtil.zone2Target(target, zone);
        notify(target, actionType);
      }
    } catch (NoRecordException e) { //NOSONAR
      // ignore exception
    }
  }


  private void processZone(BaseEvent apiEvent) {
    AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);

    if (zone == null) {
      return;
    }
    processZone(zone.getId().intValue(), apiEvent.getAction(), zone);
  }

  /**
   * With a sinkId only that sink is reported; with null every sink of the device gets its own
   * notification carrying the given action.
   */
  private void processDevice(int devId, Integer sinkId, WsActionType action, Integer sinkType) {
    Integer defDevid = aamDevSinkDao.getDefaultDevId();
    // Example: if the default device id is 7, an event for device 7 with a non-RTP sink type
    // returns here, while the same event with a null sink type, as from aam_dev, continues.
    if (defDevid != null && defDevid.equals(devId) && sinkType != null
        && sinkType != NetspkEAamSinkType.RTP.getCode()) {
      return;
    }
    AamDev dev;
    try {
      dev = aamDevDao.getDeviceAndSinksAndSources(devId);
    } catch (NoRecordException ex) {
      return;
    }
    // Devices without sinks, or with at least one HW_ENDPOINT sink, are not reported at all, not
    // even their other sinks.
    if (dev.getDevSinks() == null || dev.getDevSinks().isEmpty()
            || dev.getDevSinks().stream().anyMatch(devSink -> devSink.getType()
            .equals(NetspkEAamSinkType.HW_ENDPOINT.getCode()))) {
      return;
    }
    for (AamDevSink sink : dev.getDevSinks()) {
      if (sinkId != null && !sinkId.equals(sink.getId())) {
        continue;
      }
      Targets target = new Targets();
      if (dev.getDevSinks() != null) {
        final AamDevSink finalSink = sink;
        sink =
            dev.getDevSinks().stream().filter(s -> s.getId().equals(finalSink.getId())).findFirst()
                .orElse(null);
      }
      // The stream DAO is passed along so the conversion can read stream data for the sink.
      TargetsUtil.dev2Target(target, dev, sink, aamStreamDao);
      notify(target, action);
    }
    
  }

  private void processDisDev(BaseEvent apiEvent) {
    AamDisDev disDev = NotificationUtil.parseProperties(apiEvent, AamDisDev.class);
    if (disDev == null) {
      return;
    }

    // The dis dev row is matched to a device by its string id; if no device matches, nothing is
    // sent.
    Optional<AamDev> aamDevOpt = aamDevDao.getDevice(disDev.getStringid());
    aamDevOpt.ifPresent(aamDev -> processDevice(aamDev.getId(), null, WsActionType.UPDATED, null));
  }

  private void processDeviceSource(BaseEvent apiEvent) {
    AamDevSource src = NotificationUtil.parseProperties(apiEvent, AamDevSource.class);
    if (src == null || src.getDevid() == null) {
      return;
    }
    // Any source change is reported as UPDATED on all sinks of its device.
    processDevice(src.getDevid(), null, WsActionType.UPDATED, null);
  }

  private void processDeviceSink(BaseEvent apiEvent) {
    AamDevSink sink = NotificationUtil.parseProperties(apiEvent, AamDevSink.class);
    if (sink == null || sink.getDevid() == null) {
      return;
    }

    // For a live sink the device is reloaded and filtered to the event's primary key, and the sink
    // type is passed so the default-device rule in processDevice can apply.
    if (apiEvent.getAction() != WsActionType.REMOVED) {
      processDevice(sink.getDevid(), apiEvent.getPrimaryKey(), apiEvent.getAction(),
          sink.getType());
    } else {
      // A removed sink is no longer in the database, so the target is built from the parsed
      // payload alone with no device.
      Targets target = TargetsUtil.sink2Target(null, sink, null, aamStreamDao);
      notify(target, WsActionType.REMOVED);
    }
  }

  /**
   * Used for property and stream changes; loads the sink to find its device and type, then
   * re-reports only that sink as UPDATED.
   */
  private void processDeviceSink(int sinkId) {
    AamDevSink aamDevSink = aamDevSinkDao.getAamDevSink(sinkId);
    processDevice(aamDevSink.getDevid(), sinkId, WsActionType.UPDATED, aamDevSink.getType());
  }

  private void processDeviceSinkStat(BaseEvent apiEvent) {
    AamDevSinkStat sinkStat = NotificationUtil.parseProperties(apiEvent, AamDevSinkStat.class);
    if (sinkStat == null || sinkStat.getSinkid() == null) {
      return;
    }

    // Removing a statistics row sends nothing; otherwise the owning sink is re-reported, and a
    // sink that no longer exists is ignored.
    if (apiEvent.getAction() != WsActionType.REMOVED) {
      try {
        AamDevSink aamDevSink = aamDevSinkDao.getAamDevSink(sinkStat.getSinkid());
        // The sink type is passed as null, so the default-device check in processDevice never
        // skips a statistics change.
        processDevice(aamDevSink.getDevid(),
                sinkStat.getSinkid(), WsActionType.UPDATED, null);
      } catch (NoRecordException e) { //NOSONAR
        // ignore exception
      }
    }
  }
}
