/*
 * Reuses the whole audio session notification flow of AudioSessionsProducer for server file
 * playback, changing only the topic to /topic/serverfileplay and the required permission to paging
 * read. The constructor hands every collaborator straight to the parent, so event handling, table
 * selection and payload building all come from the parent. This class supplies only the values
 * returned by getTopic and getPermissions. The overridden documentThis re-annotates the channel so
 * generated AsyncAPI docs list this topic.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionsProducer;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionsService;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSessionDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Created as a bean unless the property ServerFilePlayNotificationProducer.allowed is set to
 * false; when the property is absent the bean is still created.
 */
@Component
@Slf4j
@ConditionalOnProperty(
        name = "allowed",
        prefix = "ServerFilePlayNotificationProducer",
        matchIfMissing = true)
public class ServerFilePlayNotificationProducer extends AudioSessionsProducer {

    private static final String TOPIC = "/topic/serverfileplay";

    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_PAGING_READ};

    /**
     * Every collaborator is required by the parent constructor, and none is kept in a field here.
     */
    public ServerFilePlayNotificationProducer(
            NotificationSender notificationSender,
            SimpUserRegistry simpUserRegistry,
            AudioSessionsService audioSessionsService,
            AamZoneDao aamZoneDao,
            AamSessionDao aamSessionDao,
            AamDevSinkDao aamDevSinkDao,
            AamPropSourceDao aamPropSourceDao,
            AamPropDao aamPropDao,
            AamDevSourceDao aamDevSourceDao,
            AamRtpSourceDao aamRtpSourceDao) {
        super(
                notificationSender,
                simpUserRegistry,
                audioSessionsService,
                aamZoneDao,
                aamSessionDao,
                aamDevSinkDao,
                aamPropSourceDao,
                aamPropDao,
                aamDevSourceDao,
                aamRtpSourceDao);
    }

    /**
     * Overrides the parent's documentThis so the docs describe this topic, reusing the inherited
     * JsonRpcNotificationAudioSession payload type.
     */
    @Override
    @AsyncPublisher(
            operation =
                    @AsyncOperation(
                            channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
                            description =
                                    "Web API websocket sending changed operator interface play server file data. Endpoint is on the wss://serverIP:443"
                                            + "/stomp/notifications"
                                            + ". Then you need to subscribe to the topic "
                                            + TOPIC
                                            + "."))
    @SuppressWarnings("unused")
    public void documentThis(JsonRpcNotificationAudioSession notification) {
        // this is for documentation
    }

    @Override
    public String getTopic() {
        // Returns this producer's own topic in place of the parent's, so the inherited logic
        // publishes under /topic/serverfileplay.
        return TOPIC;
    }

    @Override
    public SecEPermission[] getPermissions() {
        // Replaces the parent's permission with AAM_PAGING_READ; the same static array is returned
        // on every call.
        return PERMISSIONS;
    }
}
