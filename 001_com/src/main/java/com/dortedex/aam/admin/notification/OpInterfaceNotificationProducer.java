/*
 * Keeps operator interface clients informed of busy sinks and zones on /topic/opinterface, and
 * stops a user's web sessions when their websocket closes. processNotify filters events from
 * aam_session, aam_dev_source and aam_temporary, returning early for the ones it does not care
 * about. For every event that passes, it calls listWebSources again and sends the busy sinks and
 * zones, the table name and any temporary zone id, under the event's own action.
 * afterWebsocketConnectionClosed resolves the AAM user behind the websocket username and writes
 * one STOP_SESSION command into aam_maintenance for each WEB-owned session of that user.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.OpInterfaceWrapJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.AamTemporary;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.notification.data.OpInterfaceWsData;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.orm.dao.AamSessionDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.service.OpInterfaceService;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;
import com.dortedex.aam.admin.util.NotificationUtil;
import com.dortedex.aam.admin.util.usermanagement.OauthPermissionUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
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
 * Sends updated Data to the client by the web socket
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "OpInterfaceNotificationProducer", name = "allowed", matchIfMissing = true)
public class OpInterfaceNotificationProducer extends BaseProducer<OpInterfaceWsData> {

    private static final String TOPIC = "/topic/opinterface";

    private static final List<String> TABLES = List.of("aam_temporary", "aam_session", "aam_dev_source");
    private static final SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_PAGING_READ};
    private final AamDevSourceDao aamDevSourceDao;
    private final OpInterfaceService opInterfaceService;
    private final AamUserDao aamUserDao;
    private final UserManagementService userManagementService;
    private final AamSessionDao aamSessionDao;
    /**
     * Used only to write the stop-session commands; processNotify never touches it.
     */
    private final AamMaintenanceDao aamMaintenanceDao;
    @AsyncPublisher(operation = @AsyncOperation(channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
            description = "Web API websocket sending changed operator interface data. " +
                    "Endpoint is on the wss://serverIP:443/stomp/notifications. " +
                    "Then you need to subscribe to the topic " + TOPIC + "."))
    public void documentThis(final OpInterfaceNotificationProducer.JsonRpcNotificationOpInterface notification) {
        // documentation only to add into swagger
    }

    protected static class JsonRpcNotificationOpInterface extends JsonRpcNotification<List<NotificationItem<OpInterfaceWsData>>> {
    }

    /**
     * Package-private constructor; Spring supplies every argument.
     */
    OpInterfaceNotificationProducer(NotificationSender notificationSender,
                                    SimpUserRegistry simpUserRegistry,
                                    OpInterfaceService opInterfaceService,
                                    AamDevSourceDao aamDevSourceDao,
                                    AamUserDao aamUserDao,
                                    UserManagementService userManagementService,
                                    AamSessionDao aamSessionDao,
                                    AamMaintenanceDao aamMaintenanceDao
    ) {
        super(notificationSender, simpUserRegistry);
        this.opInterfaceService = opInterfaceService;
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamUserDao = aamUserDao;
        this.userManagementService = userManagementService;
        this.aamSessionDao = aamSessionDao;
        this.aamMaintenanceDao = aamMaintenanceDao;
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
     * Items match when they share table, action and the same set of busy zones. containsAll in
     * both directions ignores order and duplicates, so zones [1,2] and [2,1,1] match. Busy sinks
     * and tempZoneId are not compared.
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<OpInterfaceWsData> ev1, NotificationItem<OpInterfaceWsData> ev2) {
        return ev1.getData().getTableName().equals(ev2.getData().getTableName())
                && ev1.getData().getBusyZones().containsAll(ev2.getData().getBusyZones())
                && ev2.getData().getBusyZones().containsAll(ev1.getData().getBusyZones())
                && ev1.getAction().equals(ev2.getAction());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // Created before filtering so the aam_temporary branch can set tempZoneId before the
        // shared fields are filled.
        OpInterfaceWsData data = new OpInterfaceWsData();
        if ("aam_session".equals(apiEvent.getTable())) {
            AamSession aamSession = NotificationUtil.parseProperties(apiEvent, AamSession.class);
            if (aamSession != null) {
                // The source lookup happens before the status filter. When the session cannot be
                // parsed, no filter applies and the event goes on to the notification.
                Optional<AamDevSource> aamDevSourceOpt = aamDevSourceDao.findById(aamSession.getSourceid());
                // Only disabled sessions being added and inactive or open sessions being removed are of interest
                if ((!aamSession.getStatusEnum().equals(NetspkEAamSourceStatus.DISABLED)
                        || !apiEvent.getAction().equals(WsActionType.ADDED))
                        && (!aamSession.getStatusEnum().equals(NetspkEAamSourceStatus.INACTIVE)
                        || !apiEvent.getAction().equals(WsActionType.REMOVED))
                        && (!aamSession.getStatusEnum().equals(NetspkEAamSourceStatus.OPEN)
                        || !apiEvent.getAction().equals(WsActionType.REMOVED)
                    )
                ) {
                    // Reached when none of the three status/action pairs match. For example, an
                    // OPEN session with action ADDED makes every clause true, and any UPDATED
                    // session event also ends here.
                    return;
                }
                // A session whose source row is no longer found skips the type check and still
                // goes on to the notification.
                if (aamDevSourceOpt.isPresent()) {
                    // Skip sessions of sources that the operator interface does not show
                    if (!List.of(NetspkEAamSourceType.WEB,
                                    NetspkEAamSourceType.INPUT,
                                    NetspkEAamSourceType.PAGING,
                                    NetspkEAamSourceType.PAGING_2WAY
                            )
                            .contains(aamDevSourceOpt.get().getTypeEnum())) {
                        return;
                    }
                }
            }
        }
        // The table checks run in turn, but an event names one table, so at most one block
        // applies; a table outside the three reaches the notification unfiltered.
        if ("aam_dev_source".equals(apiEvent.getTable())) {
            AamDevSource aamDevSource = NotificationUtil.parseProperties(apiEvent, AamDevSource.class);
            if (aamDevSource != null) {
                if (!aamDevSource.getTypeEnum().equals(NetspkEAamSourceType.WEB)) {
                    return; // only web sources are relevant
                }
            } else {
                return; // no source data in the event
            }
        }
        if ("aam_temporary".equals(apiEvent.getTable())) {
            AamTemporary aamTemporary = NotificationUtil.parseProperties(apiEvent, AamTemporary.class);
            if (aamTemporary != null) {
                if (!NetspkEAamTemporaryType.ZONE.equals(aamTemporary.getObjectTypeEnum())) {
                    return;
                } else {
                    // Only ZONE-type temporary objects get through, and their objectid tells
                    // clients which zone changed; events from other tables leave tempZoneId unset.
                    data.setTempZoneId(aamTemporary.getObjectid());
                }
            } else {
                return; // no temporary data in the event
            }
        }

        log.info("From table: {}, with key: {}, with action: {}", apiEvent.getTable(), apiEvent.getPrimaryKey(), apiEvent.getAction());
        // Busy sinks and zones are recomputed from scratch on every passing event; the event
        // itself supplies only the table name, action and temporary zone id.
        OpInterfaceWrapJson opInterfaceWrapJson = opInterfaceService.listWebSources();
        data.setBusySinks(opInterfaceWrapJson.getBusySinks());
        data.setBusyZones(opInterfaceWrapJson.getBusyZones());
        data.setTableName(apiEvent.getTable());
        // The event's own action is forwarded, so ADDED, REMOVED and UPDATED reach clients
        // unchanged.
        notify(data, apiEvent.getAction());
    }

    @Override
    public void afterWebsocketConnectionClosed(String username) {
        // The websocket username is reduced to the AAM username, and isDomain selects the kind of
        // lookup; if no user is found, nothing happens.
        Optional<AamUser> aamUserOpt = aamUserDao.findUserByUsernameWithOrWithoutRoles(OauthPermissionUtil.getAAMUsername(username), isDomain(username));
        if (aamUserOpt.isPresent()) {
            List<AamSession> sessions = aamSessionDao.getByOwnerTypeAndId(aamUserOpt.get().getSecuserid(), NetspkEAamSessionOwnerType.WEB);
            // Each session gets its own maintenance command; the sessions themselves are not
            // changed here.
            sessions.forEach(session -> stopSession(session, aamUserOpt.get().getSecuserid()));
        }
    }

    /**
     * Writes a STOP_SESSION row in RUN state with remove false, int1 as the session id and int3 as
     * the user id; the meaning of int1 depends on the command, as test-tone rows use it for a sink
     * id.
     */
    private void stopSession(AamSession session, Integer userId) {
        AamMaintenance aamMaintenance = new AamMaintenance();
        aamMaintenance.setCommand(NetspkEAamCommand.STOP_SESSION.getCode());
        aamMaintenance.setState(NetspkEAamCommandState.RUN.getCode());
        aamMaintenance.setRemove(false);
        aamMaintenance.setInt1(session.getId());
        aamMaintenance.setInt3(userId);
        aamMaintenanceDao.create(aamMaintenance);
    }

    private boolean isDomain(String username) {
        return username.contains("\\") && !username.startsWith(userManagementService.getHostName());
    }
}
