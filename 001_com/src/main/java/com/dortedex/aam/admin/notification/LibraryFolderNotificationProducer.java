/*
 * Publishes library folder notifications on /topic/libraryfolder for users with the library read
 * permission. processNotify deserializes the event properties straight into a LibraryFolderJson
 * with Jackson and sends it with the event's action. No database lookup is made.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.LibraryFolderJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "LibraryNotificationProducer", value = "allowed", matchIfMissing = true)
public class LibraryFolderNotificationProducer extends BaseProducer<LibraryFolderJson> {

    private static final String TOPIC = "/topic/libraryfolder";
    /**
     * The single table entry is returned unchanged by getTables.
     */
    private static final List<String> TABLES = List.of("");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_LIBRARY_READ};

    public LibraryFolderNotificationProducer(
            NotificationSender sender,
            SimpUserRegistry simpUserRegistry) {
        super(sender, simpUserRegistry);
    }

    /**
     * Empty on purpose: the Springwolf annotation documents the /topic/libraryfolder payload
     * through the parameter type.
     */
    @AsyncPublisher(operation = @AsyncOperation(
            channelName = "endpoint: /stomp/notifications topic: /topic/libraryfolder",
            description = "Web API websocket sending changed library folder data. " +
                    "Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to " +
                    "subscribe to the topic /topic/libraryfolder."
    ))
    public void documentThis(JsonRpcNotificationLibraryFolder notification) {

    }

    /**
     * Concrete subclass that fixes the generic payload type for the documentation.
     */
    protected static class JsonRpcNotificationLibraryFolder extends JsonRpcNotification<List<NotificationItem<LibraryFolderJson>>> {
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

    @Override
    protected boolean isSimilarEvent(NotificationItem<LibraryFolderJson> ev1, NotificationItem<LibraryFolderJson> ev2) {
        // No two queued items are ever counted as similar.
        return false;
    }
    
    @Override
    public void processNotify(BaseEvent apiEvent) {
        // A new ObjectMapper is built on every call, with Jackson's default settings.
        ObjectMapper objectMapper = new ObjectMapper();
        // This empty object is what gets sent if reading the properties fails.
        LibraryFolderJson libraryFolderJson = new LibraryFolderJson();
        try {
            libraryFolderJson = objectMapper.readValue(apiEvent.getProperties(), LibraryFolderJson.class);
        } catch (Exception ex) {
            // The failure is only logged; control falls through and the notification is still
            // sent.
            log.error("Notification processing failed", ex);
        }
        notify(libraryFolderJson, apiEvent.getAction());                
    }
}
