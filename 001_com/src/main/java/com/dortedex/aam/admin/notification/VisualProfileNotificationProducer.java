/*
 * Publishes changed visual profiles on /topic/visualprofile when the text profile table or one of
 * three linked tables changes. Each handler reduces its row to a text profile id. Text profile
 * rows give the id directly, text source and light profile rows are mapped through
 * AamTextProfileDao, and property-category rows carry it in textprofileid. notifyTextProfile then
 * sends an id-only payload for removals, or otherwise the VisualProfileJson loaded from
 * VisualProfileService. Events on the linked tables are reported as UPDATED on the text profile,
 * never with their own action.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.visualprofile.VisualProfileJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamLightProfile;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamTextProfile;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamTextProfileDao;
import com.dortedex.aam.admin.service.VisualProfileService;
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

/**
 * Spring creates this bean unless VisualProfileNotificationProducer.allowed is set to false; a
 * missing property still creates it.
 */
@Component
@ConditionalOnProperty(prefix = "VisualProfileNotificationProducer", name = "allowed", matchIfMissing = true)
@Slf4j
public class VisualProfileNotificationProducer extends BaseProducer<VisualProfileJson> {

  private static final String TOPIC = "/topic/visualprofile";
  /**
   * Each name must match a case in processNotify, or its events only reach the "Unknown table"
   * log.
   */
  private static final List<String> TABLES = List.of(
      "aam_text_profile",
      "aam_light_profile",
      "aam_text_source",
      "aam_prop_category"
    );
  private static final SecEPermission[] PERMISSIONS = new SecEPermission[] {SecEPermission.AAM_VISUAL_PROFILE_READ};

  private final VisualProfileService visualProfileService;
  private final AamTextProfileDao aamTextProfileDao;

  public VisualProfileNotificationProducer(
      NotificationSender sender,
      SimpUserRegistry simpUserRegistry,
      VisualProfileService visualProfileService,
      AamTextProfileDao aamTextProfileDao) {
    super(sender, simpUserRegistry);
    this.visualProfileService = visualProfileService;
    this.aamTextProfileDao = aamTextProfileDao;
  }

  @AsyncPublisher(operation = @AsyncOperation(
      channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
      description = "Web API websocket sending changed visual profile data. " +
          "Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to " +
          "the topic " + TOPIC + ".")
  )
  public void documentThis(JsonRpcNotificationVisualProfileJson notification) {
    // Empty method just for documentation
  }

  /**
   * Concrete payload class for the empty annotated documentThis, so the documentation gets a named
   * type for the list of VisualProfileJson items.
   */
  public static class JsonRpcNotificationVisualProfileJson
      extends JsonRpcNotification<List<NotificationItem<VisualProfileJson>>> {}

  @Override
  public void processNotify(BaseEvent apiEvent) {
    switch (apiEvent.getTable()) {
      case "aam_text_profile" -> {
        processAamTextProfile(apiEvent);
      }
      case "aam_light_profile" -> {
        processAamLightProfile(apiEvent);
      }
      case "aam_text_source" -> {
        processAamTextSource(apiEvent);
      }
      case "aam_prop_category" -> {
        processAamPropCategory(apiEvent);
      }
      default -> {
        log.error("Unknown table");
      }
    }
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
  public String getTopic() {
    return TOPIC;
  }


  /**
   * Similarity is decided by the profile id alone, which removal items also carry.
   */
  @Override
  protected boolean isSimilarEvent(
      NotificationItem<VisualProfileJson> ev1, NotificationItem<VisualProfileJson> ev2) {
    return ev1.getData().getId().equals(ev2.getData().getId());
  }

  /**
   * Text profile rows forward the event's own action, so a deleted profile produces a REMOVED item
   * with its id.
   */
  private void processAamTextProfile(BaseEvent apiEvent) {
    AamTextProfile aamTextProfile = NotificationUtil.parseProperties(apiEvent, AamTextProfile.class);
    if (aamTextProfile == null) {
      return;
    }
    notifyTextProfile(aamTextProfile.getId(), apiEvent.getAction());
  }

  /**
   * A text source change maps to the text profile that uses it; if findBySourceId finds none,
   * nothing is sent, and even a REMOVED source becomes an UPDATED of that profile.
   */
  private void processAamTextSource(BaseEvent apiEvent) {
    AamTextSource aamTextSource = NotificationUtil.parseProperties(apiEvent, AamTextSource.class);
    if (aamTextSource == null) {
      return;
    }
    Optional<AamTextProfile> aamTextProfileOpt = aamTextProfileDao.findBySourceId(aamTextSource.getId());
    aamTextProfileOpt.ifPresent(aamTextProfile ->
      notifyTextProfile(aamTextProfile.getId(), WsActionType.UPDATED)
    );
  }

  /**
   * For example, an event on light profile 7 looks up the text profile whose light profile id is
   * 7, say profile 12. The freshly loaded profile 12 is then sent as UPDATED.
   */
  private void processAamLightProfile(BaseEvent apiEvent) {
    AamLightProfile aamLightProfile = NotificationUtil.parseProperties(apiEvent, AamLightProfile.class);
    if (aamLightProfile == null) {
      return;
    }
    Optional<AamTextProfile> aamTextProfileOpt = aamTextProfileDao.findByLightProfileId(aamLightProfile.getId());
    aamTextProfileOpt.ifPresent(aamTextProfile ->
        notifyTextProfile(aamTextProfile.getId(), WsActionType.UPDATED)
    );
  }

  /**
   * Only UPDATED property-category events are followed; inserts and removals are dropped, and the
   * row's textprofileid names the profile to reload.
   */
  private void processAamPropCategory(BaseEvent apiEvent) {
    AamPropCategory aamPropCategory = NotificationUtil.parseProperties(apiEvent, AamPropCategory.class);
    if (aamPropCategory == null || !apiEvent.getAction().equals(WsActionType.UPDATED)) {
      return;
    }
    notifyTextProfile(aamPropCategory.getTextprofileid(), WsActionType.UPDATED);
  }


  /**
   * For REMOVED, only the id is set; otherwise the whole payload comes from getVisualProfile.
   * Nothing here catches an exception from that call, so a failed load leaves without sending.
   */
  private void notifyTextProfile(Long id, WsActionType action) {
    VisualProfileJson data = new VisualProfileJson();
    if (action.equals(WsActionType.REMOVED)) {
      data.setId(id);
    } else {
      data = visualProfileService.getVisualProfile(id);
    }
    notify(data, action);
  }
}
