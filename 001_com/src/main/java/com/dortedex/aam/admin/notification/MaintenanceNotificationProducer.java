/*
 * Turns updates of aam_maintenance rows into test-tone notifications on /topic/testtone and
 * removes maintenance commands that have finished. processNotify parses each event into an
 * AamMaintenance and acts only on UPDATED events, choosing a path by command code. notifyTestTone
 * joins the sink and its device into a TestToneEvent and hands it to the inherited notify method.
 * deleteCommand deletes an idle record and then wakes every thread waiting on the shared
 * portsMonitor. The topic, table list and permission returned by the getters are what this class
 * gives its BaseProducer base.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.TestToneEvent;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * The bean is created unless the property MaintenanceNotificationProducer.allowed is set to false,
 * since a missing property counts as a match.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "MaintenanceNotificationProducer", name = "allowed", matchIfMissing = true)
public class MaintenanceNotificationProducer extends BaseProducer <TestToneEvent> {

    private static final String TOPIC = "/topic/testtone";
    private static final List<String> TABLES = List.of("aam_maintenance");
    private static final SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_DEVICES_READ};
    private final AamMaintenanceDao aamMaintenanceDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamDevDao aamDevDao;
    /**
     * Public static lock shared with any code that waits on it; deleteCommand calls notifyAll only
     * while holding it, so waiters must synchronize on this same object to be woken.
     */
    public static final Object portsMonitor = new Object();

    /**
     * The parameter type tells Springwolf the shape of the messages published on the topic.
     */
    @AsyncPublisher(operation = @AsyncOperation(channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
            description = "Web API websocket sending changed testtone data. " +
                    "Endpoint is on the wss://serverIP:443/stomp/notifications. " +
                    "Then you need to subscribe to the topic " + TOPIC + "."))
    public void documentThis(final JsonRpcNotificationTestTone notification) {
        // documentation only to add into swagger
    }

    /**
     * An empty subclass that fixes the generic payload type, so the documentation generator can
     * see it despite type erasure.
     */
    protected static class JsonRpcNotificationTestTone extends JsonRpcNotification<List<NotificationItem<TestToneEvent>>> {
    }

    MaintenanceNotificationProducer(NotificationSender notificationSender,
                                            SimpUserRegistry simpUserRegistry,
                                            AamMaintenanceDao aamMaintenanceDao,
                                            AamDevSinkDao aamDevSinkDao,
                                            AamDevDao aamDevDao) {
        super(notificationSender, simpUserRegistry);
        this.aamMaintenanceDao = aamMaintenanceDao;
        this.aamDevSinkDao = aamDevSinkDao;
        this.aamDevDao = aamDevDao;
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

    /**
     * Two items match when their maintenance record ids are equal, so repeated updates of one
     * command count as the same event.
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<TestToneEvent> ev1, NotificationItem<TestToneEvent> ev2) {
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    /**
     * Answers true on every call, whatever users are connected.
     */
    @Override
    public boolean hasActiveSubscription() {
        return true;
    }

    @Override
    public void processNotify(BaseEvent apiEvent){
        AamMaintenance aamMaintenance = NotificationUtil.parseProperties(apiEvent, AamMaintenance.class);
        // ADDED and REMOVED events are ignored; a command is only acted on once its row is
        // updated.
        if (apiEvent.getAction().equals(WsActionType.UPDATED)) {
            // Command code 12 goes to deleteCommand, 13 to notifyTestTone, and any other code only
            // produces an error log line.
            switch (aamMaintenance.getCommand()) {
                case 12:
                    deleteCommand(aamMaintenance);
                    break;
                case 13:
                    notifyTestTone(aamMaintenance, apiEvent.getAction());
                    break;
                default:
                    log.error("Unknown table");
                    break;
            }
        }
    }

    /**
     * int1 of the maintenance row holds the sink id; the sink's devid selects the device, whose
     * stringid is sent as the device MAC.
     */
    private void notifyTestTone(AamMaintenance aamMaintenance, WsActionType wsActionType) {
        TestToneEvent result = new TestToneEvent();
        AamDevSink aamDevSink = aamDevSinkDao.getAamDevSink(aamMaintenance.getInt1());
        AamDev aamDev = aamDevDao.getDevice(aamDevSink.getDevid());
        result.setId(aamMaintenance.getId());
        result.setSinkId(aamMaintenance.getInt1());
        result.setDeviceId(aamDevSink.getDevid());
        result.setDeviceMac(aamDev.getStringid());
        // status is true only in PROCESS state; an IDLE command, for example, gives status false.
        result.setStatus(aamMaintenance.getState() == NetspkEAamCommandState.PROCESS.getCode());

        // An idle record is deleted before the notification goes out, so clients still receive its
        // final status false.
        if (aamMaintenance.getState() == NetspkEAamCommandState.IDLE.getCode()) {
            aamMaintenanceDao.delete(aamMaintenance.getId());
        }

        notify(result, wsActionType);
    }
    public void deleteCommand(AamMaintenance aamMaintenance) {
        // NoRecordException is swallowed, so a record already deleted, for example by
        // notifyTestTone, does not fail the event; notifyAll is then skipped.
        try {
            if (aamMaintenance.getState() == NetspkEAamCommandState.IDLE.getCode()) {
                aamMaintenanceDao.delete(aamMaintenance.getId());
                synchronized (portsMonitor) {
                    portsMonitor.notifyAll();
                }
            }
        } catch (NoRecordException e) {
            // DO nothing
        }
    }
}
