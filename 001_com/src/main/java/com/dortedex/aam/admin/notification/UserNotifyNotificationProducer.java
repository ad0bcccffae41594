/*
 * Turns every change on the aam_user_notify table into a reload signal on /topic/usernotify, and
 * declares the dashboard read permission. processNotify ignores the event's table, action and
 * properties and calls the inherited notifyReload. The payload type is Void, so subscribers learn
 * only that the table changed and get none of the changed data.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean unless UserNotifyNotificationProducer.allowed is set to false; a
 * missing property still creates it.
 */
@Component
@ConditionalOnProperty(prefix = "UserNotifyNotificationProducer", name = "allowed", matchIfMissing = true)
@Slf4j
public class UserNotifyNotificationProducer extends BaseProducer<Void> {

  private static final String TOPIC = "/topic/usernotify";
  private static final List<String> TABLES = List.of("aam_user_notify");
  private static final SecEPermission[] PERMISSIONS = new SecEPermission[] {
    SecEPermission.AAM_DASHBOARD_READ
  };

  public UserNotifyNotificationProducer(
      NotificationSender sender, SimpUserRegistry simpUserRegistry) {
    super(sender, simpUserRegistry);
  }

  @AsyncPublisher(operation = @AsyncOperation(
      channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
      description = "Web API websocket sending changed user notification data. Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic " + TOPIC + ".")
  )
  public void documentThis(JsonRpcNotificationNotification notification) {
    // Empty method just for documentation
  }

  /**
   * Concrete payload class for the documentation, with Void items because reload notifications
   * carry no data.
   */
  protected static class JsonRpcNotificationNotification
      extends JsonRpcNotification<List<NotificationItem<Void>>> {}

  @Override
  public void processNotify(BaseEvent apiEvent) {
    notifyReload();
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

  /**
   * Returning true for every pair makes any two reload items count as similar; with Void data
   * there is nothing to compare.
   */
  @Override
  protected boolean isSimilarEvent(
      NotificationItem<Void> ev1, NotificationItem<Void> ev2) {
    // Every reload event is treated as similar, no check is made
    return true;
  }
}
