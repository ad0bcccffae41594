/*
 * Publishes SIP client state on /topic/sipclient to users with AAM_SIP_SERVER_READ whenever a row
 * in sip_stack_users or sip_stack_registrar changes. processNotify dispatches by table, and both
 * paths end in notifySipClient. The users path passes the user parsed from the event, while the
 * registrar path passes the user loaded through SipStackUsersDao by the registrar's user id.
 * notifySipClient asks SipClientService for the live client by the user's port and id and
 * publishes it with the given action. When that service answers with a not-found error, a REMOVED
 * item carrying only the id is sent instead.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerClientJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.service.telephony.SipClientService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/*
 *  Sip Clients
 *  Notify users about sip clients status on topic /topic/sipclient
 */

@Slf4j
@Component
@ConditionalOnProperty(prefix = "SipClientNotificationProducer", name = "allowed", matchIfMissing = true)
public class SipClientNotificationProducer extends BaseProducer<SipServerClientJson> {

    private final static String TOPIC = "/topic/sipclient";
    /**
     * Both tables feed the same client payload, because a registrar row is resolved back to its
     * owning user.
     */
    private final static List<String> TABLES = List.of("sip_stack_users",
                                                       "sip_stack_registrar");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_SIP_SERVER_READ};

    private final SipStackUsersDao sipStackUsersDao;
    private final SipClientService sipClientService;

    public SipClientNotificationProducer(NotificationSender sender,
                                         SimpUserRegistry simpUserRegistry,
                                         SipStackUsersDao sipStackUsersDao,
                                         SipClientService sipClientService) {
        super(sender, simpUserRegistry);
        this.sipStackUsersDao = sipStackUsersDao;
        this.sipClientService = sipClientService;
    }

    /**
     * This method has no body; it exists so Springwolf can document the /topic/sipclient channel
     * and its payload.
     */
    @AsyncPublisher(
            operation = @AsyncOperation(
                    channelName = "endpoint: " + "/stomp/notifications" +
                            " topic: " + TOPIC,
                    description = "Web API websocket sending changed sipclient data." +
                            " Endpoint is on the wss://serverIP:443/stomp/notifications." +
                            " Then you need to subscribe to the topic /topic/sipclient."))
    public void documentThis(JsonRpcNotificationSipServerClientJson notification) {
    }

    /**
     * This concrete subclass fixes the payload type, a list of items with SipServerClientJson
     * data, for that documentation.
     */
    protected static class JsonRpcNotificationSipServerClientJson extends JsonRpcNotification<List<NotificationItem<SipServerClientJson>>> {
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
     * Items for the same client id count as similar, whatever their action or other fields.
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<SipServerClientJson> ev1, NotificationItem<SipServerClientJson> ev2) {
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "sip_stack_users" ->
                    processSipStackUsers(apiEvent);
            case "sip_stack_registrar" ->
                    processSipStackRegistrar(apiEvent);
            // Only the two tables in TABLES are handled; any other table is logged as an error and
            // dropped.
            default ->
                    log.error("Unknown table");
        }
    }

    /**
     * The event's action is passed through unchanged; a null parse result sends nothing.
     */
    private void processSipStackUsers(BaseEvent apiEvent) {
        SipStackUsers user = NotificationUtil.parseProperties(apiEvent, SipStackUsers.class);
        if (user != null) {
            notifySipClient(user, apiEvent.getAction());
        }
    }

    private void processSipStackRegistrar(BaseEvent apiEvent) {
        SipStackRegistrar sipStackRegistrar = NotificationUtil.parseProperties(apiEvent, SipStackRegistrar.class);
        if (sipStackRegistrar != null) {
            try {
                // NoRecordException here means no user row matches the registrar's user id, and
                // the event is dropped without a notification.
                SipStackUsers user = sipStackUsersDao.load(sipStackRegistrar.getUserid());
                // The user row still exists here, so a registrar removal is reported as an update
                // of the client.
                WsActionType action = apiEvent.getAction() == WsActionType.REMOVED
                        ? WsActionType.UPDATED : apiEvent.getAction();
                notifySipClient(user, action);
            } catch (NoRecordException ignore) { }
        }
    }

    /**
     * Example: for a user with port 5060 and id 7, getClient(5060, 7) is called. If it fails with
     * error code 404, clients receive a REMOVED item whose data holds only id 7.
     */
    private void notifySipClient(SipStackUsers user, WsActionType action) {
        try {
            var clientJson = sipClientService.getClient(user.getPort(), user.getId());
            notify(clientJson, action);
        } catch (AxisErrorException exception) {
            // Any other error code is swallowed here, and nothing is published for the event.
            if (exception.getAxisErrorResponse().getError().getCode().equals(HttpStatus.NOT_FOUND.value())) {
                var clientJson = new SipServerClientJson();
                clientJson.setId(user.getId());
                notify(clientJson, WsActionType.REMOVED);
            }
        }
    }

}
