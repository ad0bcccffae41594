/*
 * Pushes current role information to subscribers of /topic/role whenever a row in sec_role_maps
 * changes. processNotify dispatches on the event's table name, which must match the single entry
 * returned by getTables. For role map rows it parses the event into SecRoleMaps, reloads the full
 * role through RolesService by its role id and sends the result as UPDATED through the inherited
 * notify. isSimilarEvent treats items for the same role id as similar.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.RoleInfoJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.error.UserManagementExceptionCodes;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.service.usermanagement.RolesService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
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
@ConditionalOnProperty(name = "allowed", prefix = "AccessoryNotificationProducer", matchIfMissing = true)
public class RoleNotificationProducer extends BaseProducer<RoleInfoJson> {

    private static final String TOPIC = "/topic/role";

    /**
     * This is the only table handled, and its name must stay identical to the case label in
     * processNotify; otherwise its events fall into the unknown-table branch.
     */
    private static final List<String> TABLES = List.of("sec_role_maps");

    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_USER_MANAGEMENT_READ};

    private final RolesService rolesService;

    /**
     * The constructor is package-private, and RolesService is kept so each change can be turned
     * into a full role view.
     */
    RoleNotificationProducer(
            NotificationSender notificationSender,
            SimpUserRegistry simpUserRegistry,
            RolesService rolesService) {
        super(notificationSender, simpUserRegistry);
        this.rolesService = rolesService;
    }

    @AsyncPublisher(
            operation =
                    @AsyncOperation(
                            channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
                            description =
                                    "Web API websocket sending changed role data. Endpoint is on the wss://serverIP:443"
                                            + "/stomp/notifications"
                                            + ". Then you need to subscribe to the topic "
                                            + TOPIC
                                            + "."))
    @SuppressWarnings("unused")
    public void documentThis(JsonRpcNotificationRole notification) {
        // this is for documentation
    }

    @SuppressWarnings("all")
    protected static class JsonRpcNotificationRole
            extends JsonRpcNotification<List<NotificationItem<RoleInfoJson>>> {}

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

    @Override
    protected boolean isSimilarEvent(
            NotificationItem<RoleInfoJson> ev1, NotificationItem<RoleInfoJson> ev2) {
        // Compares role ids with equals, so both items must carry data with a non-null id. Two
        // updates for role 5 match; updates for roles 5 and 6 do not.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "sec_role_maps" -> processSecRoleMaps(apiEvent);
            // Any other table name is only logged as an error and produces no notification.
            default -> {
                log.error("Unknown table");
            }
        }
    }

    private void processSecRoleMaps(BaseEvent apiEvent) {
        SecRoleMaps secRoleMaps = NotificationUtil.parseProperties(apiEvent, SecRoleMaps.class);
        // When parsing yields null, nothing is sent.
        if (secRoleMaps != null) {
            try {
                // Whatever the action on the map row, the role is reloaded from the service and
                // sent as UPDATED.
                RoleInfoJson data = rolesService.getRoleInfo(secRoleMaps.getRoleid());
                notify(data, WsActionType.UPDATED);
            } catch (AxisErrorException ex) {
                // A role-not-found error is swallowed without logging. Any other Axis error is
                // logged only at debug level. In both cases no notification is sent.
                if (!ex.getAxisErrorResponse()
                        .getError()
                        .getMessageKey()
                        .equals(UserManagementExceptionCodes.AXIS_AAM_ROLE_NOT_FOUND.getKey())) {
                    log.debug("Exception occurred during user notification", ex);
                }
            }
        }
    }
}
