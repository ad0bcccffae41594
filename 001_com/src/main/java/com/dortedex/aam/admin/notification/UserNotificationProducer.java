/*
 * Turns change events on the aam_user, sec_users and sec_role_maps tables into user notifications
 * on /topic/user, and declares the user-management read permission. processNotify picks a handler
 * by table name. The sec_users and sec_role_maps handlers first map a security user's login to an
 * AamUser through UserUtil and AamUserDao. Each handler that sends anything does so through
 * notifyAamUser with an AamUser id, and that method passes either an id-only UserJson or the full
 * user loaded through UsersService to the inherited notify.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.error.UserManagementExceptionCodes;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;
import com.dortedex.aam.admin.service.usermanagement.UsersService;
import com.dortedex.aam.admin.util.NotificationUtil;
import com.dortedex.aam.admin.util.usermanagement.UserUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.netspeaker.common.gen.enums.SecESourceType;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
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
 * Spring creates this bean unless the property AgendaNotificationProducer.allowed is set to false;
 * when the property is missing, the bean is still created.
 */
@Component
@ConditionalOnProperty(prefix = "AgendaNotificationProducer", name = "allowed", matchIfMissing = true)
@Slf4j
public class UserNotificationProducer extends BaseProducer<UserJson> {

  private static final String TOPIC = "/topic/user";
  /**
   * These are the exact strings matched in processNotify; a table added here without a matching
   * case only produces the "Unknown table" log.
   */
  private static final List<String> TABLES = List.of("aam_user", "sec_users", "sec_role_maps");
  private static final SecEPermission[] PERMISSIONS = new SecEPermission[] {SecEPermission.AAM_USER_MANAGEMENT_READ};
  private final UsersService usersService;
  private final AamUserDao aamUserDao;
  private final SecUsersDao secUsersDao;
  private final UserManagementService userManagementService;

  UserNotificationProducer(
      NotificationSender notificationSender,
      SimpUserRegistry simpUserRegistry,
      UsersService usersService,
      AamUserDao aamUserDao,
      SecUsersDao secUsersDao,
      UserManagementService userManagementService) {
    super(notificationSender, simpUserRegistry);
    this.usersService = usersService;
    this.aamUserDao = aamUserDao;
    this.secUsersDao = secUsersDao;
    this.userManagementService = userManagementService;

  }

  @AsyncPublisher(operation = @AsyncOperation(
      channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
      description = "Web API websocket sending changed user data. " +
          "Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to " +
          "the topic " + TOPIC + ".")
  )
  public void documentThis(JsonRpcNotificationUserNotification notification) {
    // Empty method just for documentation
  }

  /**
   * Gives the generic payload, a JSON-RPC notification with a list of UserJson items, a concrete
   * class, so the annotated empty documentThis can expose it as the documented payload type.
   */
  protected static class JsonRpcNotificationUserNotification extends JsonRpcNotification<List<NotificationItem<UserJson>>> {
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
  public List<String> getTables() {
    return TABLES;
  }

  /**
   * Two items count as similar when their UserJson ids are equal; removal items carry only the id,
   * so they still compare with full items for the same user.
   */
  @Override
  public boolean isSimilarEvent(NotificationItem<UserJson> ev1, NotificationItem<UserJson> ev2) {
    return ev1.getData().getId().equals(ev2.getData().getId());
  }

  @Override
  public void processNotify(BaseEvent apiEvent) {
    switch (apiEvent.getTable()){
      case "aam_user" -> {
        processAamUser(apiEvent);
      }
      case "sec_users" -> {
        processSecUsers(apiEvent);
      }
      case "sec_role_maps" -> {
        processSecRoleMaps(apiEvent);
      }
      default -> {
        log.error("Unknown table");
      }
    }
  }

  /**
   * Role-map rows are followed only when their source type is USER; srcid is then a security-user
   * id, which is mapped to an AamUser by login and domain flag.
   */
  private void processSecRoleMaps(BaseEvent apiEvent) {
    SecRoleMaps secRoleMaps = NotificationUtil.parseProperties(apiEvent, SecRoleMaps.class);
    if (secRoleMaps == null || !secRoleMaps.getSrctype().equals(SecESourceType.USER.getCode())) {
      return;
    }
    // A NoRecordException thrown anywhere in this block, such as for a missing security user, ends
    // processing with nothing sent.
    try {
      SecUsers secUsers = secUsersDao.getSecUser(secRoleMaps.getSrcid());
      boolean isDomain = UserUtil.isDomain(secUsers.getLogin(), userManagementService);
      Optional<AamUser> aamUserOpt = aamUserDao.findUserByUsername(UserUtil.getUserName(secUsers, userManagementService),
          isDomain);
      // The role-map action is not passed on: whether a mapping was added, changed or removed, the
      // found user is reported as UPDATED.
      aamUserOpt.ifPresent(aamUser ->
          notifyAamUser(aamUser.getId(), WsActionType.UPDATED)
      );
    } catch (NoRecordException ignored) {
    }
  }

  /**
   * Skips unparsable rows, REMOVED events and users whose owner type is not MAIN; other changes
   * become an UPDATED notification for the AamUser found by the same login mapping.
   */
  private void processSecUsers(BaseEvent apiEvent) {
    SecUsers secUsers = NotificationUtil.parseProperties(apiEvent, SecUsers.class);
    if (secUsers == null || apiEvent.getAction().equals(WsActionType.REMOVED) ||
        !secUsers.getSecEUserOwnerType().equals(SecEUserOwnerType.MAIN)) {
      return;
    }
    boolean isDomain = UserUtil.isDomain(secUsers.getLogin(), userManagementService);
    Optional<AamUser> aamUserOpt = aamUserDao.findUserByUsername(UserUtil.getUserName(secUsers, userManagementService),
        isDomain);
    aamUserOpt.ifPresent(aamUser ->
        notifyAamUser(aamUser.getId(), WsActionType.UPDATED)
    );
  }

  /**
   * AamUser rows carry their own id, so the event's action, including REMOVED, is forwarded
   * unchanged.
   */
  private void processAamUser(BaseEvent apiEvent) {
    AamUser aamUser = NotificationUtil.parseProperties(apiEvent, AamUser.class);
    if (aamUser == null) {
      return;
    }
    notifyAamUser(aamUser.getId(), apiEvent.getAction());
  }

  /**
   * For REMOVED, a UserJson holding only the id is sent; for other actions, the full user is
   * loaded by id and sent, and a failed load sends nothing.
   */
  private void notifyAamUser(Integer id, WsActionType actionType) {
    UserJson data = new UserJson();
    if (actionType.equals(WsActionType.REMOVED)) {
      data.setId(id);
      notify(data, actionType);
    } else {
      try {
        data = usersService.getUserInfo(id);
        notify(data, actionType);
      } catch (AxisErrorException ex) {
        // skip is also OK
        if (!ex.getAxisErrorResponse().getError().getMessageKey().equals(UserManagementExceptionCodes.AXIS_AAM_USER_DOES_NOT_EXISTS.getKey())) {
          // Only errors whose message key is not the missing-user key get logged, and only at
          // debug level; in both cases no notification is sent for this id.
          log.debug("Exception occurred during user notification", ex);
        }
      }
    }

  }
}
