/*
 * Keeps websocket subscribers of /topic/template informed about template changes, including
 * changes in tables that hang off a template. processNotify dispatches on the event's table name.
 * Template rows report their own action. Set, bind, set source, set target and scheduler calendar
 * rows are traced back to the owning template id and always reported as UPDATED. Set source and
 * set target rows reach the template through their set, and calendar rows through the bind that
 * references their scheduler. Every path ends in notifyTemplate, which sends an id-only payload
 * for removals and otherwise the template loaded from the service.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.template.TemplateJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.db.model.sub.AamTmplBind;
import com.dortedex.aam.admin.db.model.sub.AamTmplSet;
import com.dortedex.aam.admin.db.model.sub.AamTmplSetSource;
import com.dortedex.aam.admin.db.model.sub.AamTmplSetTarget;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamTmplBindDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetDao;
import com.dortedex.aam.admin.service.TemplateService;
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

@Slf4j
@Component
@ConditionalOnProperty(prefix = "TemplateNotificationProducer", name = "allowed", matchIfMissing = true)
public class TemplateNotificationProducer extends BaseProducer<TemplateJson> {

  private static final String TOPIC = "/topic/template";
  private static final List<String> TABLES = List.of(
      "aam_tmpl",
      "aam_tmpl_set",
      "aam_tmpl_set_source",
      "aam_tmpl_set_target",
      "aam_tmpl_bind",
      "db_itf_scheduler_calendar");
  private static final SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_TEMPLATE_READ};

  private final TemplateService templateService;
  private final AamTmplSetDao aamTmplSetDao;
  private final AamTmplBindDao aamTmplBindDao;

  public TemplateNotificationProducer(NotificationSender sender, SimpUserRegistry simpUserRegistry,
      TemplateService templateService,
      AamTmplSetDao aamTmplSetDao,
      AamTmplBindDao aamTmplBindDao) {
    super(sender, simpUserRegistry);
    this.templateService = templateService;
    this.aamTmplSetDao = aamTmplSetDao;
    this.aamTmplBindDao = aamTmplBindDao;
  }

  @AsyncPublisher(operation = @AsyncOperation(
      channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
      description = "Web API websocket sending changed template data. Endpoint is on the wss://serverIP:443/stomp/notifications."
          + " Then you need to subscribe to the topic " + TOPIC + "."
  ))
  public void documentThis(JsonRpcNotificationTemplateJson notification) {
    // For Springwolf
  }

  /**
   * Pins the payload type, a JSON-RPC notification with a list of template items, so the
   * documentation has a concrete class.
   */
  public static class JsonRpcNotificationTemplateJson extends JsonRpcNotification<List<NotificationItem<TemplateJson>>> {

  }

  @Override
  public void processNotify(BaseEvent apiEvent) {
    // Table names must match the TABLES entries exactly; an aam_tmpl_bind event, for example, goes
    // to processAamTmplBind, and an unlisted name is only logged.
    switch (apiEvent.getTable()) {
      case "aam_tmpl" -> processAamTmpl(apiEvent);
      case "aam_tmpl_set" -> processAamTmplSet(apiEvent);
      case "aam_tmpl_set_source" -> processAamTmplSetSource(apiEvent);
      case "aam_tmpl_set_target" -> processAamTmplSetTarget(apiEvent);
      case "aam_tmpl_bind" -> processAamTmplBind(apiEvent);
      case "db_itf_scheduler_calendar" -> processCalendar(apiEvent);
      default -> log.error("Unknown table");
    }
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
  public SecEPermission[] getPermissions() {
    return PERMISSIONS;
  }

  @Override
  protected boolean isSimilarEvent(NotificationItem<TemplateJson> ev1, NotificationItem<TemplateJson> ev2) {
    // Two items are similar when they carry the same template id; the first item's id must not be
    // null.
    return ev1.getData().getId().equals(ev2.getData().getId());
  }

  private void processAamTmpl(BaseEvent apiEvent) {
    AamTmpl template = NotificationUtil.parseProperties(apiEvent, AamTmpl.class);
    if (template != null) {
      // Only a template row passes the event's own action through, so an insert or removal of a
      // template is reported as such.
      notifyTemplate(template.getId(), apiEvent.getAction());
    }
  }

  private void processAamTmplSet(BaseEvent apiEvent) {
    AamTmplSet templateSet = NotificationUtil.parseProperties(apiEvent, AamTmplSet.class);
    if (templateSet != null) {
      // A change to a set counts as an update of its template, even when the set row itself was
      // inserted or removed.
      notifyTemplate(templateSet.getTmplid(), WsActionType.UPDATED);
    }
  }

  private void processAamTmplBind(BaseEvent apiEvent) {
    AamTmplBind templateBind = NotificationUtil.parseProperties(apiEvent, AamTmplBind.class);
    if (templateBind != null) {
      notifyTemplate(templateBind.getTmplid(), WsActionType.UPDATED);
    }
  }

  private void processCalendar(BaseEvent apiEvent) {
    DbItfSchedulerCalendar calendar = NotificationUtil.parseProperties(apiEvent, DbItfSchedulerCalendar.class);
    // The calendar row reaches a template through its scheduler id: the bind found for that
    // scheduler supplies the template id, and no bind means no message.
    AamTmplBind bind = aamTmplBindDao.getByScheduler(calendar.getSchedulerid());
    if (bind != null) {
      notifyTemplate(bind.getTmplid(), WsActionType.UPDATED);
    }
  }


  private void processAamTmplSetTarget(BaseEvent apiEvent) {
    AamTmplSetTarget templateSetTarget = NotificationUtil.parseProperties(apiEvent, AamTmplSetTarget.class);
    if (templateSetTarget != null) {
      // Set target and set source rows only know their set id, so notifyTemplateSet needs one more
      // lookup to find the template.
      notifyTemplateSet(templateSetTarget.getTmplsetid());
    }
  }

  private void processAamTmplSetSource(BaseEvent apiEvent) {
    AamTmplSetSource templateSetSource = NotificationUtil.parseProperties(apiEvent, AamTmplSetSource.class);
    if (templateSetSource != null) {
      notifyTemplateSet(templateSetSource.getTmplsetid());
    }
  }

  private void notifyTemplateSet(Long id) {
    // The set id is narrowed to int for the lookup; if the set no longer exists, nothing is sent.
    Optional<AamTmplSet> templateSetOpt = aamTmplSetDao.findById(id.intValue());
    templateSetOpt.ifPresent(templateSet -> notifyTemplate(templateSet.getTmplid(), WsActionType.UPDATED));
  }

  private void notifyTemplate(Long id, WsActionType action) {
    // A removed template cannot be loaded anymore, so the message carries a TemplateJson with only
    // the id set.
    if (action.equals(WsActionType.REMOVED)) {
      TemplateJson data = new TemplateJson();
      data.setId(id);
      notify(data, WsActionType.REMOVED);
      return;
    }
    try {
      // Any action other than REMOVED sends the full template as the service returns it at this
      // moment.
      TemplateJson data = templateService.getTemplate(id);
      notify(data, action);
    } catch (NoRecordException ignored) {
      // There is no record anymore for the given id at this point.
    }
  }

}
