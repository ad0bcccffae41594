/*
 * Turns database change events on the aam_group, sec_groups and sec_role_maps tables into group
 * notifications on the /topic/group STOMP topic. processNotify sends each event to a per-table
 * handler by table name. The sec_groups and sec_role_maps handlers first map the changed row to an
 * AamGroup by name and then report it as UPDATED. notifyAamGroup builds the payload: an id-only
 * GroupJson for removals, otherwise the full group loaded through GroupsService.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.GroupJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamGroup;
import com.dortedex.aam.admin.error.UserManagementExceptionCodes;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamGroupDao;
import com.dortedex.aam.admin.orm.dao.SecGroupsDao;
import com.dortedex.aam.admin.service.usermanagement.GroupsService;
import com.dortedex.aam.admin.util.NotificationUtil;
import com.dortedex.aam.admin.util.usermanagement.GroupUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.security.model.sub.SecGroups;
import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.netspeaker.common.gen.enums.SecESourceType;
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
@ConditionalOnProperty(prefix = "AgendaNotificationProducer", value = "allowed", matchIfMissing = true)
public class GroupNotificationProducer extends BaseProducer<GroupJson> {
    private static final String TOPIC = "/topic/group";
    /**
     * Table names that processNotify switches on; a table missing here but handled there, or the
     * reverse, falls into the unknown-table branch.
     */
    private static final List<String> TABLES = List.of("aam_group", "sec_groups", "sec_role_maps");
    /**
     * Single permission reported to the base producer through getPermissions.
     */
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_USER_MANAGEMENT_READ};

    private final GroupsService groupsService;
    private final AamGroupDao aamGroupDao;
    private final SecGroupsDao secGroupsDao;

    GroupNotificationProducer(NotificationSender notificationSender,
                              SimpUserRegistry simpUserRegistry,
                              GroupsService groupsService,
                              AamGroupDao aamGroupDao,
                              SecGroupsDao secGroupsDao) {
        super(notificationSender, simpUserRegistry);
        this.groupsService = groupsService;
        this.aamGroupDao = aamGroupDao;
        this.secGroupsDao = secGroupsDao;
    }

    /**
     * Empty on purpose: the Springwolf annotation documents the payload published on /topic/group,
     * and the parameter type supplies the schema.
     */
    @AsyncPublisher(operation = @AsyncOperation(
            channelName = "endpoint: /stomp/notifications topic: /topic/group",
            description = "Web API websocket sending changed group data. " +
                    "Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to " +
                    "subscribe to the topic /topic/group."
    ))
    public void documentThis(JsonRpcNotificationGroup notification) {

    }

    /**
     * Concrete subclass that fixes the generic payload type, so the documented method has a
     * non-erased parameter type.
     */
    protected static class JsonRpcNotificationGroup extends JsonRpcNotification<List<NotificationItem<GroupJson>>> {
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

    @Override
    public boolean isSimilarEvent(NotificationItem<GroupJson> ev1, NotificationItem<GroupJson> ev2) {
        // Two items count as similar when their group ids are equal, e.g. two updates for group 7;
        // the action and other fields are not compared.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }
    
    @Override
    public void processNotify(BaseEvent apiEvent) {
        // The cases must match the TABLES entries exactly; a change to one list needs the same
        // change to the other.
        switch (apiEvent.getTable()) {
            case "aam_group": processAamGroup(apiEvent); break;
            case "sec_groups": processSecGroups(apiEvent); break;
            case "sec_role_maps": processSecRoleMaps(apiEvent); break;
            default:log.error("Unknown table");break;
        }
    }
    
    private void processSecRoleMaps(BaseEvent apiEvent) {
        SecRoleMaps secRoleMaps = NotificationUtil.parseProperties(apiEvent, SecRoleMaps.class);
        // Only role maps whose source type is a group are followed; maps for other source types
        // are dropped.
        if (secRoleMaps != null && secRoleMaps.getSrctype().equals(SecESourceType.GROUP.getCode())) {
            try {
                // The group id is taken from srcid, resolved to its sec_groups row, and then
                // matched to an AamGroup by the name GroupUtil derives, together with the domain
                // flag.
                Optional<SecGroups> secGroupsOpt = secGroupsDao.find(secRoleMaps.getSrcid());
                if (secGroupsOpt.isPresent()) {
                    boolean isDomain = GroupUtil.isDomain(secGroupsOpt.get().getName());
                    Optional<AamGroup> aamGroupOpt = aamGroupDao.findGroupByName(GroupUtil.getName(secGroupsOpt.get()), isDomain);
                    // Whatever the event's own action, including a removal, a role-map change is
                    // reported as an UPDATED group.
                    aamGroupOpt.ifPresent(aamGroup -> notifyAamGroup(aamGroup.getId(), WsActionType.UPDATED));
                }
            } catch (NoRecordException e) {
                /*ignored*/
            }
        }
    }
    
    private void processSecGroups(BaseEvent apiEvent) {
        SecGroups secGroups = NotificationUtil.parseProperties(apiEvent, SecGroups.class);
        // Removed sec_groups rows produce no notification here; any other action is mapped to the
        // matching AamGroup and sent as UPDATED.
        if (secGroups != null && !apiEvent.getAction().equals(WsActionType.REMOVED)) {
            boolean isDomain = GroupUtil.isDomain(secGroups.getName());
            Optional<AamGroup> aamGroupOpt = aamGroupDao.findGroupByName(GroupUtil.getName(secGroups), isDomain);
            aamGroupOpt.ifPresent(aamGroup -> notifyAamGroup(aamGroup.getId(), WsActionType.UPDATED));
        }
    }

    private void processAamGroup(BaseEvent apiEvent) {
        AamGroup aamGroup = NotificationUtil.parseProperties(apiEvent, AamGroup.class);
        if (aamGroup != null) {
            // aam_group rows pass their own action through unchanged, so REMOVED reaches
            // notifyAamGroup's id-only branch.
            notifyAamGroup(aamGroup.getId(), apiEvent.getAction());
        }
    }

    private void notifyAamGroup(Integer id, WsActionType actionType) {
        GroupJson data = new GroupJson();
        // For a removal the group is not loaded, and the payload carries only the id.
        if (actionType.equals(WsActionType.REMOVED)) {
            data.setId(id);
            notify(data, actionType);
        } else {
            try {
                // Any other action loads the full group; the notification is sent only if this
                // call returns without throwing.
                data = groupsService.getGroup(id);
                notify(data, actionType);
            } catch (AxisErrorException ex) {
                // Failures with the user-does-not-exist message key are silent; other
                // AxisErrorExceptions are logged at debug. In both cases nothing is sent.
                if (!ex.getAxisErrorResponse().getError().getMessageKey().equals(UserManagementExceptionCodes.AXIS_AAM_USER_DOES_NOT_EXISTS.getKey())) {
                    log.debug("Exception occurred during user notification", ex);
                }
            }
        }
    }
}
