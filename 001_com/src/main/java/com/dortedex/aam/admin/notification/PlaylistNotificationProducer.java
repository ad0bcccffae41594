/*
 * Narrows the inherited source notifications to playlist sources and publishes them on the
 * playlist topic. Its processNotify parses the event into AamDevSource and hands it to the
 * superclass only when the source type is PLAYLIST. The table list and permissions are not
 * overridden here, so they come from SourceNotificationProducer.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.service.SourceService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "PlaylistNotificationProducer", name = "allowed", matchIfMissing = true)
public class PlaylistNotificationProducer extends SourceNotificationProducer  {

    /**
     * Returned by the getTopic override below, which replaces the parent's topic.
     */
    private static final String TOPIC = "/topic/playlist";

    /**
     * All collaborators pass straight to the parent constructor; this class keeps none of them.
     */
    public PlaylistNotificationProducer(NotificationSender sender,
                                        SimpUserRegistry simpUserRegistry,
                                        SourceService sourceService,
                                        AamCategoryDao aamCategoryDao) {
        super(sender, simpUserRegistry, sourceService, aamCategoryDao);
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        AamDevSource aamDevSource = NotificationUtil.parseProperties(apiEvent, AamDevSource.class);

        // A null parse result drops the event, as does any type other than PLAYLIST; calling
        // equals on the constant avoids a failure when getTypeEnum returns null.
        if (aamDevSource != null && NetspkEAamSourceType.PLAYLIST.equals(aamDevSource.getTypeEnum())) {
            super.processNotify(apiEvent);
        }
    }

    @Override
    public String getTopic() {
            return TOPIC;
    }

    /**
     * Payload shape documented for the topic, a JSON-RPC list of source items.
     */
    protected static class JsonRpcNotificationPlaylist extends JsonRpcNotification<List<NotificationItem<SourceJson>>> { }

    /**
     * Springwolf channel description; the method body is empty.
     */
    @AsyncPublisher(
        operation = @AsyncOperation(
                channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
                description = "Web API websocket sending changed library data. " +
                        "Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic " + TOPIC + "."
        )
    )
    public void documentThis(PlaylistNotificationProducer.JsonRpcNotificationPlaylist notification) {
        // this is fake implementation only for doc
    }
}
