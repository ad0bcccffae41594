/*
 * Publishes SIP server state on /topic/sipserver to users with AAM_SIP_SERVER_READ when
 * sip_stack_users, sip_stack_registrar or sip_stack_cfg rows change. Each table handler reduces
 * its row to a port number, which serves as the server id passed to notifySipServer. That method
 * reads the current server from SipServerService and publishes it. User and registrar changes are
 * always published as UPDATED of the server they belong to, while configuration changes keep the
 * event's own action. Items for the same server id count as similar.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.service.telephony.SipServerService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.admin.model.sub.SipStackCfg;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/*
 *  Sip Servers
 *  Notify users about sip servers status on topic /topic/sipserver
 */

@Slf4j
@Component
@ConditionalOnProperty(prefix = "SipServerNotificationProducer", name = "allowed", matchIfMissing = true)
public class SipServerNotificationProducer extends BaseProducer<SipServerJson> {

    private final static String TOPIC = "/topic/sipserver";
    private final static List<String> TABLES = List.of("sip_stack_users",
                                                       "sip_stack_registrar",
                                                       "sip_stack_cfg");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_SIP_SERVER_READ};

    private final SipStackUsersDao sipStackUsersDao;
    private final SipServerService sipServerService;

    /**
     * The constructor is package-private; Spring still uses it to inject the sender, user
     * registry, DAO and service.
     */
    SipServerNotificationProducer(NotificationSender notificationSender,
                                  SimpUserRegistry simpUserRegistry,
                                  SipStackUsersDao sipStackUsersDao,
                                  SipServerService sipServerService) {
        super(notificationSender, simpUserRegistry);
        this.sipStackUsersDao = sipStackUsersDao;
        this.sipServerService = sipServerService;
    }

    /**
     * This method only carries the Springwolf annotation describing the channel; the body is
     * empty.
     */
    @AsyncPublisher(
            operation = @AsyncOperation(
                    channelName = "endpoint: " + "/stomp/notifications" +
                            " topic: " + TOPIC,
                    description = "Web API websocket sending changed sipserver data." +
                            " Endpoint is on the wss://serverIP:443/stomp/notifications." +
                            " Then you need to subscribe to the topic /topic/sipserver."))
    public void documentThis(JsonRpcNotificationSipServerJson notification) {
    }

    /**
     * Gives the payload, a list of items with SipServerJson data, a concrete class for the
     * documented operation.
     */
    protected static class JsonRpcNotificationSipServerJson extends JsonRpcNotification<List<NotificationItem<SipServerJson>>> {
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }

    @Override
    public SecEPermission[] getPermissions() {
        return PERMISSIONS;
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<SipServerJson> ev1, NotificationItem<SipServerJson> ev2) {
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "sip_stack_users" ->
                    processSipStackUsers(apiEvent);
            case "sip_stack_registrar" ->
                    processSipStackRegistrar(apiEvent);
            case "sip_stack_cfg" ->
                    processSipStackCfg(apiEvent);
            // Tables not in TABLES are logged as errors and dropped.
            default ->
                    log.error("Unknown table");
        }
    }

    /**
     * A change to any SIP user, including its removal, is shown as an update of the server on the
     * user's port.
     */
    private void processSipStackUsers(BaseEvent apiEvent) {
        SipStackUsers sipStackUsers = NotificationUtil.parseProperties(apiEvent, SipStackUsers.class);
        if (sipStackUsers != null) {
            notifySipServer(sipStackUsers.getPort(), WsActionType.UPDATED);
        }
    }

    /**
     * The registrar row is resolved to its user through SipStackUsersDao to learn the port. If no
     * user row matches, NoRecordException drops the event without a notification.
     */
    private void processSipStackRegistrar(BaseEvent apiEvent) {
        SipStackRegistrar sipStackRegistrar = NotificationUtil.parseProperties(apiEvent, SipStackRegistrar.class);
        if (sipStackRegistrar != null) {
            try {
                SipStackUsers sipStackUsers = sipStackUsersDao.load(sipStackRegistrar.getUserid());
                notifySipServer(sipStackUsers.getPort(), WsActionType.UPDATED);
            } catch (NoRecordException ignore) { }
        }
    }

    /**
     * This is the only path that forwards the event's action, so a removed configuration row is
     * published as REMOVED for the server on that port.
     */
    private void processSipStackCfg(BaseEvent apiEvent) {
        SipStackCfg sipStackCfg = NotificationUtil.parseProperties(apiEvent, SipStackCfg.class);
        if (sipStackCfg != null) {
            notifySipServer(sipStackCfg.getPort(), apiEvent.getAction());
        }
    }

    /**
     * Example: a registrar change for a user on port 5080 leads to getSipServer(5080) and one
     * UPDATED item. No exception is caught here, so any failure from getSipServer reaches the
     * caller of processNotify.
     */
    private void notifySipServer(int id, WsActionType action) {
        var sipServerJson = sipServerService.getSipServer(id);
        notify(sipServerJson, action);
    }

}
