/*
 * Pushes refreshed source descriptions on /topic/medianetsource whenever a media net source or one
 * of its entries changes. processNotify routes each event by table name. Both paths reduce the
 * change to a media net source id. notifySource then finds every AamDevSource of type NET_SOURCE
 * that refers to that id and sends the SourceJson that SourceService builds for each one. Removing
 * a media net source sends a page reload instead of per-source data.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.MediaNetSource;
import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.service.SourceService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Sends updated source to the client by the web socket
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "MediaNetSourceNotificationProducer", name = "allowed", matchIfMissing = true)
public class MediaNetSourceNotificationProducer extends BaseProducer<SourceJson> {

    private static final String TOPIC = "/topic/medianetsource";
    /**
     * processNotify's switch handles exactly these two table names; any other name is only logged.
     */
    private static final List<String> TABLES = List.of("media_net_source", "media_net_source_entry");
    private static final SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_SOURCE_READ};

    private final SourceService sourceService;
    private final AamDevSourceDao aamDevSourceDao;

    @AsyncPublisher(operation = @AsyncOperation(channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
            description = "Web API websocket sending changed medianetsource data. " +
                    "Endpoint is on the wss://serverIP:443/stomp/notifications. " +
                    "Then you need to subscribe to the topic " + TOPIC + "."))
    public void documentThis(final MediaNetSourceNotificationProducer.JsonRpcNotificationMediaNetSource notification) {
        // documentation only to add into swagger
    }

    protected static class JsonRpcNotificationMediaNetSource extends JsonRpcNotification<List<NotificationItem<SourceJson>>> {
    }

    MediaNetSourceNotificationProducer(NotificationSender notificationSender,
                                       SimpUserRegistry simpUserRegistry,
                                       SourceService sourceService,
                                       AamDevSourceDao aamDevSourceDao) {
        super(notificationSender, simpUserRegistry);
        this.sourceService = sourceService;
        this.aamDevSourceDao = aamDevSourceDao;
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
     * Items match on SourceJson id, which is the AamDevSource id passed to
     * sourceService.getSource, not the media net source id.
     */
    @Override
    protected boolean isSimilarEvent(NotificationItem<SourceJson> ev1, NotificationItem<SourceJson> ev2) {
        return ev1.getData().getId().equals(ev2.getData().getId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "media_net_source":
                processMediaNetSource(apiEvent);
                break;
            case "media_net_source_entry":
                processMediaNetSourceEntry(apiEvent);
                break;
            default:
                log.error("Unknown table");
                break;
        }
    }

    private void processMediaNetSource(BaseEvent apiEvent) {
        MediaNetSource mediaNetSource = NotificationUtil.parseProperties(apiEvent, MediaNetSource.class);
        // The REMOVED check comes before the null check, so a removal triggers the reload even
        // when no properties could be parsed.
        if (WsActionType.REMOVED.equals(apiEvent.getAction())) {
            // Send reload of page, so clients drop the removed source.
            notifyReload();
        } else if (mediaNetSource != null) {
            // Added or updated sources are refreshed by their own id; a null parse result sends
            // nothing.
            notifySource(mediaNetSource.getId());
        }
    }

    private void processMediaNetSourceEntry(BaseEvent apiEvent) {
        MediaNetSourceEntry mediaNetSourceEntry = NotificationUtil.parseProperties(apiEvent, MediaNetSourceEntry.class);
        if (mediaNetSourceEntry != null) {
            // An entry change is reported through its parent, using sourceid, so clients get the
            // whole parent source again rather than the single entry.
            notifySource(mediaNetSourceEntry.getSourceid());
        }
    }

    /**
     * Sends one UPDATED item per matching device source. If media net source 7 is referenced by
     * two NET_SOURCE rows, two items are sent; with no matching row, nothing is sent. The action
     * is UPDATED even when an entry was added or removed.
     */
    private void notifySource(Integer mediaNetSourceId) {
        List<AamDevSource> aamDevSources = aamDevSourceDao.findByPropIdAndType(mediaNetSourceId, NetspkEAamSourceType.NET_SOURCE);
        aamDevSources.forEach(aamDevSource -> {
            SourceJson data = sourceService.getSource(aamDevSource.getId());
            notify(data, WsActionType.UPDATED);
        });
    }
}
