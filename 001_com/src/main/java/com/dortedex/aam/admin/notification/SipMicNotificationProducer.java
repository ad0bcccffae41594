/*
 * Keeps /topic/sipmic subscribers with AAM_DEVICES_READ informed about SIP microphone devices when
 * any of five tables changes: aam_dev, aam_dis_dev, accessory controls, SIP registrations or SIP
 * users. processNotify dispatches by table, and each handler resolves the changed row to an AamDev
 * of type SIP_MIC. Except on the accessory path, which publishes directly, the device goes to
 * notifySipMic, which builds a payload keyed by the device's string id as MAC. Only the aam_dev
 * path forwards the event's own action; the others always publish UPDATED. Registrar changes that
 * match no SIP mic can instead trigger a reload notification.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.SipStackRegistrarDao;
import com.dortedex.aam.admin.service.SipMicService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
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

/*
 *  Sip Microphone
 *  Notify users about sip mic status on topic /topic/sipmic
 */

@Slf4j
@Component
@ConditionalOnProperty(prefix = "SipMicNotificationProducer", name = "allowed", matchIfMissing = true)
public class SipMicNotificationProducer extends BaseProducer<SipMicJson> {

    private final static String TOPIC = "/topic/sipmic";
    private final static List<String> TABLES = List.of("aam_dev",
                                                       "aam_dis_dev",
                                                       "aam_dev_accessory_control",
                                                       "sip_stack_registrar",
                                                       "sip_stack_users");
    private final static SecEPermission[] PERMISSIONS = {SecEPermission.AAM_DEVICES_READ};

    private final SipMicService sipMicService;
    private final AamDevDao aamDevDao;
    private final SipStackRegistrarDao sipStackRegistrarDao;

    public SipMicNotificationProducer(NotificationSender notificationSender,
                                      SimpUserRegistry simpUserRegistry,
                                      SipMicService sipMicService,
                                      AamDevDao aamDevDao,
                                      SipStackRegistrarDao sipStackRegistrarDao) {
        super(notificationSender, simpUserRegistry);
        this.sipMicService = sipMicService;
        this.aamDevDao = aamDevDao;
        this.sipStackRegistrarDao = sipStackRegistrarDao;
    }

    /**
     * The body is empty; the annotation alone documents the /topic/sipmic channel for Springwolf.
     */
    @AsyncPublisher(
            operation = @AsyncOperation(
                    channelName = "endpoint: " + "/stomp/notifications" +
                            " topic: " + TOPIC,
                    description = "Web API websocket sending changed sipmic data." +
                            " Endpoint is on the wss://serverIP:443/stomp/notifications." +
                            " Then you need to subscribe to the topic /topic/sipmic."))
    public void documentThis(JsonRpcNotificationSipMicJson notification) {}

    /**
     * This concrete class names the payload type, a list of items with SipMicJson data, for the
     * documented operation.
     */
    protected static class JsonRpcNotificationSipMicJson extends JsonRpcNotification<List<NotificationItem<SipMicJson>>> {}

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

    /**
     * Items are matched by MAC rather than by id, because notifySipMic fills the MAC from the
     * device's string id even for removals, when no other data is loaded.
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<SipMicJson> ev1, NotificationItem<SipMicJson> ev2) {
        return ev1.getData().getMac().equals(ev2.getData().getMac());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "aam_dev" -> processDev(apiEvent);
            case "aam_dis_dev" -> processDisDev(apiEvent);
            case "aam_dev_accessory_control" -> processAccessoryControl(apiEvent);
            case "sip_stack_registrar" -> processSipStackRegistrar(apiEvent);
            case "sip_stack_users" -> processSipStackUsers(apiEvent);
            // Tables outside TABLES are logged as errors and otherwise ignored.
            default -> log.error("Unknown table");
        }
    }

    /**
     * The accessory row is mapped to its SIP mic device and converted with toSipMicJson. The
     * result is always published as UPDATED, whatever the event's action. If no SIP mic owns the
     * accessory, NoRecordException ends the handler silently.
     */
    private void processAccessoryControl(BaseEvent apiEvent) {
        var control = NotificationUtil.parseProperties(apiEvent, AamDevAccessoryControl.class);
        if (control != null) {
            try {
                var aamDev = aamDevDao.getSipMicDeviceByAccessoryId(control.getAccessoryid());
                var data = sipMicService.toSipMicJson(aamDev);
                notify(data, WsActionType.UPDATED);
            } catch (NoRecordException ignore) { }
        }
    }

    /**
     * The registrar row is read again by id, and the fresh row, not the event's copy, supplies the
     * user agent name. The device itself is still looked up by the event's user id.
     */
    private void processSipStackRegistrar(BaseEvent apiEvent) {
        SipStackRegistrar registrar = NotificationUtil.parseProperties(apiEvent, SipStackRegistrar.class);
        if (registrar != null) {
            Optional<SipStackRegistrar> sipStackRegistrarOpt = sipStackRegistrarDao.findById(registrar.getId());
            if (sipStackRegistrarOpt.isPresent()) {
                SipStackRegistrar sipStackRegistrar = sipStackRegistrarOpt.get();
                // A SIP_MIC device bound to this SIP user takes priority over the C6110 check, so
                // a reload is sent only for registrations that match no SIP mic.
                Optional<AamDev> aamDevOpt = aamDevDao.getDeviceBySipUser(registrar.getUserid());
                if (aamDevOpt.isPresent() &&
                        aamDevOpt.get().getTypeEnum().equals(NetspkEAamDevType.SIP_MIC)) {
                    notifySipMic(aamDevOpt.get(), WsActionType.UPDATED);
                }
                // registered agent is a C6110: send reload
                else if (sipStackRegistrar.getUaName() != null &&
                        sipStackRegistrar.getUaName().contains(NetspkEAamDevType.C6110.getTn())) {
                    notifyReload();
                }
            // registrar record no longer exists: send reload
            } else {
                notifyReload();
            }
        }
    }

    /**
     * The SIP user's own id is the key for the device lookup. Devices of other types, or no device
     * at all, produce no notification.
     */
    private void processSipStackUsers(BaseEvent apiEvent) {
        SipStackUsers sipStackUsers = NotificationUtil.parseProperties(apiEvent, SipStackUsers.class);
        if (sipStackUsers != null) {
            Optional<AamDev> aamDevOpt = aamDevDao.getDeviceBySipUser(sipStackUsers.getId());
            if (aamDevOpt.isPresent() &&
                    aamDevOpt.get().getTypeEnum().equals(NetspkEAamDevType.SIP_MIC)) {
                notifySipMic(aamDevOpt.get(), WsActionType.UPDATED);
            }
        }
    }

    /**
     * aam_dis_dev rows reach their device through the string id, and only SIP_MIC devices are
     * published.
     */
    private void processDisDev(BaseEvent apiEvent) {
        var disDev = NotificationUtil.parseProperties(apiEvent, AamDisDev.class);
        if (disDev != null) {
            Optional<AamDev> aamDevOpt = aamDevDao.getDevice(disDev.getStringid());
            if (aamDevOpt.isPresent() &&
                    aamDevOpt.get().getTypeEnum().equals(NetspkEAamDevType.SIP_MIC)) {
                notifySipMic(aamDevOpt.get(), WsActionType.UPDATED);
            }
        }
    }

    /**
     * This is the only handler that forwards the event's action, so a removed aam_dev row of type
     * SIP_MIC is the path that yields a REMOVED item. The type is read from the event's
     * properties, not from the database.
     */
    private void processDev(BaseEvent apiEvent) {
        var device = NotificationUtil.parseProperties(apiEvent, AamDev.class);
        if (device != null && device.getTypeEnum().equals(NetspkEAamDevType.SIP_MIC)) {
            notifySipMic(device, apiEvent.getAction());
        }
    }

    /**
     * Example: for REMOVED, the payload is a bare SipMicJson with only the MAC set. For any other
     * action it is replaced by the full record from getSipMic, and a NoRecordException from that
     * call means nothing is sent.
     */
    private void notifySipMic(AamDev device, WsActionType actionType) {
        try {
            var data = new SipMicJson();
            data.setMac(device.getStringid());
            if (!actionType.equals(WsActionType.REMOVED)) {
                data = sipMicService.getSipMic(device.getStringid());
            }
            notify(data, actionType);
        } catch (NoRecordException ignore) { }
    }

}
