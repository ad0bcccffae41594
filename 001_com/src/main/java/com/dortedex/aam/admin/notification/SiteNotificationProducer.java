/*
 * Sends updated site data to websocket subscribers of /topic/site when an aam_prop row changes.
 * processNotify lets only UPDATED events through. processProp parses the event's row properties
 * into an AamProp and keeps only properties of the SITE type. notifySite then loads the site named
 * by the property's object id and passes it to the inherited notify. Inserted or removed
 * properties produce no message.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.SiteJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.service.SiteService;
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

@Slf4j
@Component
@ConditionalOnProperty(prefix = "SiteNotificationProducer", name = "allowed", matchIfMissing = true)
public class SiteNotificationProducer extends BaseProducer<SiteJson> {

  private static final String TOPIC = "/topic/site";
  private static final List<String> TABLES = List.of(
      "aam_prop");
  private static final SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_SITE_READ};

  private final SiteService siteService;

  public SiteNotificationProducer(NotificationSender sender, SimpUserRegistry simpUserRegistry,
      SiteService siteService) {
    super(sender, simpUserRegistry);
    this.siteService = siteService;
  }

  @AsyncPublisher(operation = @AsyncOperation(
      channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
      description = "Web API websocket sending changed site data. Endpoint is on the wss://serverIP:443/stomp/notifications." +
          " Then you need to subscribe to the topic " + TOPIC + "."
  ))
  public void documentThis(JsonRpcNotificationSite notification) {
    // For Springwolf
  }

  protected static class JsonRpcNotificationSite extends JsonRpcNotification<List<NotificationItem<SiteJson>>> {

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
  protected boolean isSimilarEvent(NotificationItem<SiteJson> ev1, NotificationItem<SiteJson> ev2) {
    // Always false: no pair of site items is ever reported as similar, whatever their ids.
    return false;
  }

  @Override
  public SecEPermission[] getPermissions() {
    return PERMISSIONS;
  }

  @Override
  public void processNotify(BaseEvent apiEvent) {
    // Only updates are handled; an aam_prop insert, for example, returns here without any message.
    if (apiEvent.getAction().equals(WsActionType.UPDATED)) {
      switch (apiEvent.getTable()) {
        case "aam_prop" -> processProp(apiEvent);
        // Any table name other than aam_prop is only logged and produces no notification.
        default -> log.error("Unknown table");
      }
    }
  }

  private void processProp(BaseEvent apiEvent) {
    // Row values come from the event payload rather than from a database read; a null result makes
    // the method skip the event.
    AamProp prop = NotificationUtil.parseProperties(apiEvent, AamProp.class);
    if (apiEvent.getAction().equals(WsActionType.UPDATED)) {
      // Properties of other types are ignored; for a SITE property the object id is used as the
      // site id.
      if (prop != null && prop.getNetspkEAamPropType().equals(NetspkEAamPropType.SITE)) {
        notifySite(prop.getObjectid(), WsActionType.UPDATED);
      }
    }
  }

  private void notifySite(int siteId, WsActionType type) {
    // The site is read from the service, so the message carries the site's current state rather
    // than the raw property values.
    SiteJson siteJson = siteService.getSite(siteId);
    notify(siteJson, type);
  }

}
