/*
 * Publishes changes to the aam_dev_source table to websocket subscribers of /topic/source. For
 * each event, processNotify first tries to load the full source by primary key. When the service
 * reports no record, it builds a reduced SourceJson with the id and source type from the event's
 * row properties and the category type from the category table. The result is always passed to the
 * inherited notify together with the event's own action. The topic, table list and permission
 * array are built anew on each getter call.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.service.SourceService;
import com.dortedex.aam.admin.util.NotificationUtil;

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
@ConditionalOnProperty(prefix = "SourceNotificationProducer", name = "allowed", matchIfMissing = true)
public class SourceNotificationProducer extends BaseProducer<SourceJson> {

  private final SourceService sourceService;
  private final AamCategoryDao aamCategoryDao;

  public SourceNotificationProducer(NotificationSender sender, SimpUserRegistry simpUserRegistry,
      SourceService sourceService, AamCategoryDao aamCategoryDao) {
    super(sender, simpUserRegistry);
    this.sourceService = sourceService;
    this.aamCategoryDao = aamCategoryDao;
  }

  @AsyncPublisher(operation = @AsyncOperation(
      channelName = "endpoint: /stomp/notifications topic: /topic/source",
      description = "Web API websocket sending changed source data. Endpoint is on the wss://serverIP:443/stomp/notifications." +
          " Then you need to subscribe to the topic /topic/source."
  ))
  public void documentThis(JsonRpcNotificationSource notification) {
    // For Springwolf
  }

  protected static class JsonRpcNotificationSource extends JsonRpcNotification<List<NotificationItem<SourceJson>>> {

  }

  @Override
  public List<String> getTables() {
    return List.of("aam_dev_source");
  }

  @Override
  public String getTopic() {
    return "/topic/source";
  }

  @Override
  public SecEPermission[] getPermissions() {
    return new SecEPermission[]{SecEPermission.AAM_SOURCE_READ};
  }

  @Override
  protected boolean isSimilarEvent(NotificationItem<SourceJson> ev1, NotificationItem<SourceJson> ev2) {
    // Items for the same source id are similar; the first item's id must not be null.
    return ev1.getData().getId().equals(ev2.getData().getId());
  }

  @Override
  public void processNotify(BaseEvent apiEvent) {
    // Starts empty, so an empty SourceJson with no id is still sent if the record is missing and
    // the properties cannot be parsed.
    SourceJson data = new SourceJson();
    try {
      data = sourceService.getSource(apiEvent.getPrimaryKey());
    } catch (NoRecordException exception) {
      // There is no record anymore for the given id; build a minimal payload from the event properties
      AamDevSource aamDevSource = NotificationUtil.parseProperties(apiEvent, AamDevSource.class);
      // Without parsed properties the payload stays empty and only the notify call below runs.
      if (aamDevSource != null) {
        data.setId(aamDevSource.getId());
        data.setSourceType(aamDevSource.getTypeEnum());
        try {
          // The category id is widened to long for the lookup; the payload carries the category's
          // type enum, not its id.
          AamCategory aamCategory = aamCategoryDao.getById(aamDevSource.getCategoryid().longValue());
          data.setCategory(aamCategory.getTypeEnum());
        } catch (NoRecordException e) {
          // Category not found; leave it unset
        }
      }
    }
    // Runs on every path, including the fallback, so a missing source still produces a message
    // with the event's action.
    notify(data, apiEvent.getAction());
  }

}
