/*
 * Turns database change events for four tables into status pushes for paging and web-audio-session
 * zones on a websocket topic. processNotify picks a handler by table name. Zone events are handled
 * directly. Prop-source, session and sink-stat events are first mapped to zone ids, and each
 * zone's status is rebuilt through AudioSessionsService and given a type of RTP, SIP, WS or HTTP.
 * Every outgoing status passes through sendStatus, which compares it with the last one cached for
 * that zone id and calls notify only on a change; the cache is guarded by the instance lock and
 * resetCache empties it.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSessionDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "AudioSessionsProducer", name = "allowed", matchIfMissing = true)
public class AudioSessionsProducer extends BaseProducer<AudioSessionStatus> {

    /**
     * Each name here has a matching case in processNotify; a table added here without a case there
     * only logs "Unknown table".
     */
    private static final List<String> tables = List.of("aam_zone", "aam_prop_source", "aam_session", "aam_dev_sink_stat");
    private static final String topic = "/topic/audiosessions";
    private static final SecEPermission[] permissions = new SecEPermission[] { SecEPermission.AAM_MUTE_API };
    /**
     * Zones of any other type are skipped by every handler, so they never produce a status.
     */
    private static final List<NetspkEAamZoneType> SESSION_TYPES = Arrays.asList(NetspkEAamZoneType.PAGING, NetspkEAamZoneType.WEB_AUDIO_SESSION);

    private final AudioSessionsService audioSessionsService;
    private final AamZoneDao aamZoneDao;
    private final AamSessionDao aamSessionDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamPropSourceDao aamPropSourceDao;
    private final AamPropDao aamPropDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamRtpSourceDao aamRtpSourceDao;
    /**
     * Last status sent per zone id string. It is a plain HashMap, so every read and write is done
     * while holding the lock on this.
     */
    private final HashMap<String, AudioSessionStatus> statusCache;

    public AudioSessionsProducer(NotificationSender notificationSender,
                                 SimpUserRegistry simpUserRegistry,
                                 AudioSessionsService audioSessionsService,
                                 AamZoneDao aamZoneDao,
                                 AamSessionDao aamSessionDao,
                                 AamDevSinkDao aamDevSinkDao,
                                 AamPropSourceDao aamPropSourceDao,
                                 AamPropDao aamPropDao,
                                 AamDevSourceDao aamDevSourceDao,
                                 AamRtpSourceDao aamRtpSourceDao) {
        super(notificationSender, simpUserRegistry);
        this.audioSessionsService = audioSessionsService;
        this.aamZoneDao = aamZoneDao;
        this.aamSessionDao = aamSessionDao;
        this.aamDevSinkDao = aamDevSinkDao;
        this.aamPropSourceDao = aamPropSourceDao;
        this.aamPropDao = aamPropDao;
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamRtpSourceDao = aamRtpSourceDao;
        this.statusCache = new HashMap<>();
    }

    @AsyncPublisher(operation = @AsyncOperation(
            channelName = "endpoint: /api/v1.1/notifications topic: /topic/audiosessions",
            description = "Operational API websocket sending changed audioSessions status data. " +
                    "Endpoint is on the wss://serverIP:443/api/v1.1/notifications. Then you need to subscribe to the topic /topic/audiosessions."
    ))
    public void documentThis(JsonRpcNotificationAudioSession notification) {
        // this exists only for documentation purposes.
    }

    /**
     * Gives the documented operation a concrete payload type: a JSON-RPC notification carrying a
     * list of status items.
     */
    protected static class JsonRpcNotificationAudioSession extends JsonRpcNotification<List<NotificationItem<AudioSessionStatus>>> {
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "aam_zone" -> processZone(apiEvent);
            case "aam_prop_source" -> processPropSource(apiEvent);
            case "aam_session" -> processSession(apiEvent);
            case "aam_dev_sink_stat" -> processSinkStat(apiEvent);
            default -> log.error("Unknown table");
        }
    }

    @Override
    public List<String> getTables() {
        return AudioSessionsProducer.tables;
    }

    @Override
    public SecEPermission[] getPermissions() {
        return AudioSessionsProducer.permissions;
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<AudioSessionStatus> ev1, NotificationItem<AudioSessionStatus> ev2) {
        // Two items count as similar when their status ids match, meaning they describe the same
        // zone.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public String getTopic() {
        return topic;
    }

    /**
     * The compare-and-store runs under the lock so concurrent events cannot both see a stale
     * entry. notify is called after the lock is released.
     */
    private void sendStatus(AudioSessionStatus status, WsActionType action) {
        boolean send = false;
        synchronized (this) {
            var old = statusCache.get(status.getId());
            // Relies on AudioSessionStatus equality. For example, if zone 5 is reported twice with
            // identical fields, the second call finds an equal cached entry and sends nothing.
            if (old == null || !old.equals(status)) {
                statusCache.put(status.getId(), status);
                send = true;
            }
        }
        if (send) {
            notify(status, action);
        }
    }

    public synchronized void resetCache() {
        statusCache.clear();
    }

    /**
     * Rebuilds and sends the status of each session zone in the list, once per id. For example,
     * the list [5, 5, 7], where zone 7 is not a paging or web-audio-session zone, yields a single
     * status for zone 5.
     */
    private void processZoneList(List<Integer> list, WsActionType action) {
        var set = new HashSet<Integer>();
        AamZone aamZone;
        AudioSessionStatus status;
        // A null list from the DAO sends nothing.
        if (list == null)
            return;
        for (Integer item : list) {
            aamZone = aamZoneDao.getAamZone(item);
            if (aamZone == null || !SESSION_TYPES.contains(aamZone.getTypeEnum())) {
                continue;
            }
            if (set.contains(item))
                continue;
            set.add(item);
            status = new AudioSessionStatus();
            audioSessionsService.getAudioSessionStatus(aamZone, status);
            // When the triggering row was removed, prio and type are left as the service filled
            // them and are not recomputed.
            if (action != WsActionType.REMOVED) {
                status.setPrio(SourcePriorityGroup.getById(aamZone.getApipriority()).toString());
                setType(status, aamZone);
            }
            // Always sent as UPDATED, whatever the triggering action was, because the zone itself
            // still exists.
            sendStatus(status, WsActionType.UPDATED);
        }
    }

    /**
     * Handles only the addition or removal of a session zone; the status id comes from the event's
     * primary key.
     */
    private void processZone(BaseEvent apiEvent) {
        var aamZone = NotificationUtil.parseProperties(apiEvent, AamZone.class);
        if (aamZone == null || !SESSION_TYPES.contains(aamZone.getTypeEnum()))
            return;
        // Any other action, such as an update, produces no notification here.
        if (apiEvent.getAction() != WsActionType.ADDED && apiEvent.getAction() != WsActionType.REMOVED)
            return;
        // The primary key overrides any id parsed from the event properties.
        aamZone.setId(apiEvent.getPrimaryKey());

        var status = new AudioSessionStatus();
        status.setId(aamZone.getId().toString());
        // A removed zone gets a fixed status (not playing, empty device lists, LOW prio, HTTP
        // type) without calling the service.
        if (apiEvent.getAction() == WsActionType.REMOVED) {
            status.setStatus(AudioSessionStatus.AudioSessionEStatus.notPlaying.toString());
            status.setPlaybackStarted("1601-01-01 00:00:00+0100");
            status.setAvailableDevices(List.of());
            status.setUnavailableDevices(List.of());
            status.setPrio("LOW");
            status.setType("HTTP");
        }
        else {
            audioSessionsService.getAudioSessionStatus(aamZone, status);
            status.setPrio(SourcePriorityGroup.getById(aamZone.getApipriority()).toString());
            setType(status, aamZone);
        }
        sendStatus(status, apiEvent.getAction());
        // The entry is dropped only after sendStatus, so the removal status itself is compared and
        // sent first. Because the entry is gone, a later ADDED event for the same id finds no
        // cached status and is always sent.
        synchronized (this) {
            // a removed session is dropped from the cache
            if (apiEvent.getAction() == WsActionType.REMOVED) {
                statusCache.remove(status.getId());
            }
        }
    }

    /**
     * Maps a source binding change to the bound zone and resends that zone's status.
     */
    private void processPropSource(BaseEvent apiEvent) {
        var zoneBind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
        if (zoneBind == null || zoneBind.getZoneid() == null)
            return;
        var status = new AudioSessionStatus();
        status.setId(zoneBind.getZoneid().toString());

        // The zone is looked up only after the id is set; unknown zones and zones that are not
        // sessions return without sending.
        var zone = aamZoneDao.getAamZoneOpt(zoneBind.getZoneid());
        if (zone.isEmpty() || !SESSION_TYPES.contains(zone.get().getTypeEnum())) {
            return;
        }

        audioSessionsService.getAudioSessionStatus(zone.get(), status);
        // On removal of the binding, prio and type are not recomputed, matching processZoneList.
        if (apiEvent.getAction() != WsActionType.REMOVED) {
            status.setPrio(SourcePriorityGroup.getById(zone.get().getApipriority()).toString());
            setType(status, zone.get());
        }
        sendStatus(status, WsActionType.UPDATED);
    }

    /**
     * A session row change affects every zone that the DAO links to the row's prop id and source
     * id.
     */
    private void processSession(BaseEvent apiEvent) {
        var aamSession = NotificationUtil.parseProperties(apiEvent, AamSession.class);
        if (aamSession == null)
            return;
        List<Integer> list = aamSessionDao.getSessionsZones(aamSession.getPropid(), aamSession.getSourceid());
        processZoneList(list, apiEvent.getAction());
    }

    /**
     * A sink statistics change affects every zone that the DAO returns for that sink id.
     */
    private void processSinkStat(BaseEvent apiEvent) {
        var zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
        if (zoneSink == null || zoneSink.getSinkid() == null)
            return;
        List<Integer> list = aamDevSinkDao.getZonesBySink(zoneSink.getSinkid());
        processZoneList(list, apiEvent.getAction());
    }

    /**
     * The checks run in this fixed order and the first match wins, so a zone that passes both the
     * RTP and the SIP check is reported as RTP. A zone that passes none of the three checks falls
     * back to HTTP.
     */
    private void setType(AudioSessionStatus status, AamZone aamZone) {
        if (AudioSessionUtil.isRTPSession(aamPropSourceDao, aamRtpSourceDao, aamZone)) {
            status.setType("RTP");
        }
        else if(AudioSessionUtil.isSIPSession(aamPropSourceDao, aamZone)) {
            status.setType("SIP");
        }
        else if(AudioSessionUtil.isTwoWaySession(aamPropDao, aamPropSourceDao, aamDevSourceDao, aamZone)) {
            status.setType("WS");
        }
        else {
            status.setType("HTTP");
        }
    }

}
