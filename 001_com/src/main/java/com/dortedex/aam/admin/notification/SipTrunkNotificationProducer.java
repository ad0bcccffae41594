/*
 * Pushes SIP trunk state changes to websocket subscribers of /topic/siptrunk. Database change
 * events for the sip_stack_netitf_account_state table arrive through processNotify. For anything
 * but a removal, the changed row is loaded by primary key, turned into trunk JSON by the trunk
 * service and handed to the inherited notify method. The getters tell the base producer which
 * tables, topic and read permission this producer uses. The component is created unless the
 * property SipTrunkNotificationProducer.allowed is set to false.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerTrunkJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.service.telephony.SipTrunkService;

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
@ConditionalOnProperty(prefix = "SipTrunkNotificationProducer", name = "allowed", matchIfMissing = true)
public class SipTrunkNotificationProducer extends BaseProducer<SipServerTrunkJson> {

  private static final String TOPIC = "/topic/siptrunk";
  private static final List<String> TABLES = List.of("sip_stack_netitf_account_state");
  /**
   * Every getPermissions call returns this same array instance, which holds only the SIP server
   * read permission.
   */
  private static final SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_SIP_SERVER_READ};

  private final SipStackUsersDao sipStackUsersDao;
  private final SipTrunkService sipTrunkService;

  public SipTrunkNotificationProducer(NotificationSender sender, SimpUserRegistry simpUserRegistry,
      SipStackUsersDao sipStackUsersDao,
      SipTrunkService sipTrunkService) {
    super(sender, simpUserRegistry);
    this.sipStackUsersDao = sipStackUsersDao;
    this.sipTrunkService = sipTrunkService;
  }

  @AsyncPublisher(operation = @AsyncOperation(
      channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
      description = "Web API websocket sending changed siptrunk data. Endpoint is on the wss://serverIP:443/stomp/notifications." +
          " Then you need to subscribe to the topic " + TOPIC + "."
  ))
  public void documentThis(JsonRpcNotificationSipServerTrunkJson notification) {
    // For Springwolf
  }

  /**
   * Fixes the generic payload type, a JSON-RPC notification carrying a list of trunk items, so the
   * documentation has a concrete class to inspect.
   */
  protected static class JsonRpcNotificationSipServerTrunkJson extends JsonRpcNotification<List<NotificationItem<SipServerTrunkJson>>> {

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
  protected boolean isSimilarEvent(NotificationItem<SipServerTrunkJson> ev1, NotificationItem<SipServerTrunkJson> ev2) {
    // Two items count as similar when their trunk ids are equal; the first item must have a
    // non-null id for the equals call.
    return ev1.getData().getId().equals(ev2.getData().getId());
  }

  @Override
  public void processNotify(BaseEvent apiEvent) {
    processAccountState(apiEvent);
  }

  private void processAccountState(BaseEvent apiEvent) {
    // A removal leads to a notification with no payload, sent through the three-argument notify
    // overload, because the deleted row can no longer be loaded.
    if (apiEvent.getAction().equals(WsActionType.REMOVED)) {
      // We don't have ID here
      notify(null, WsActionType.REMOVED, true);
    } else {
      // The row must still exist when the event is processed, because the trunk JSON is then
      // looked up by its port and id.
      SipStackUsers trunk = sipStackUsersDao.load(apiEvent.getPrimaryKey());
      SipServerTrunkJson trunkJson = sipTrunkService.getTrunk(trunk.getPort(), trunk.getId());
      notify(trunkJson, apiEvent.getAction());
    }
  }

}
