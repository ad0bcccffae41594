/*
 * Publishes library item changes on /topic/library for users with the library read permission.
 * Each aam_library_item event is parsed into an AamLibraryItem, and the full item is reloaded
 * through LibraryService. The event's action is rewritten to REMOVED when the item can no longer
 * be found or its path is reported missing. The payload and the possibly rewritten action are then
 * passed to notify.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.enums.AamFsResultStatus;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.service.LibraryService;
import com.dortedex.aam.admin.util.AamResultStatusUtil;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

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
public class LibraryNotificationProducer extends BaseProducer<LibraryItemJson> {
    
    private static final String TOPIC = "/topic/library";
    private static final List<String> TABLES = List.of("aam_library_item");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_LIBRARY_READ};
    private final LibraryService libraryService;
    
    public LibraryNotificationProducer(
            NotificationSender sender,
            SimpUserRegistry simpUserRegistry,
            LibraryService libraryService) {
        super(sender, simpUserRegistry);
        this.libraryService = libraryService;
    }
    
    /**
     * Empty on purpose: the Springwolf annotation documents the /topic/library payload through the
     * parameter type.
     */
    @AsyncPublisher(operation = @AsyncOperation(
            channelName = "endpoint: /stomp/notifications topic: /topic/library",
            description = "Web API websocket sending changed library data. " +
                    "Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to " +
                    "subscribe to the topic /topic/library."
    ))
    public void documentThis(JsonRpcNotificationLibrary notification) {

    }

    /**
     * Concrete subclass that fixes the generic payload type for the documentation.
     */
    protected static class JsonRpcNotificationLibrary extends JsonRpcNotification<List<NotificationItem<LibraryItemJson>>> {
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
    protected boolean isSimilarEvent(NotificationItem<LibraryItemJson> ev1, NotificationItem<LibraryItemJson> ev2) {
        // Items count as similar when their library item ids match.
        return ev1.getData().getId().equals(ev2.getData().getId());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void processNotify(BaseEvent apiEvent) {
        // The library id comes from the parsed row, while the item id comes from the event's
        // primary key.
        AamLibraryItem parsedItem = NotificationUtil.parseProperties(apiEvent, AamLibraryItem.class);
        LibraryItemJson libraryItemJson = new LibraryItemJson();
        try {
            libraryItemJson = libraryService.getItem(parsedItem.getLibraryid(), apiEvent.getPrimaryKey());
            
            // Even when the item still loads, a result status of PATH_NOT_FOUND from result_type
            // and result_id turns the event into a removal.
            if (AamResultStatusUtil.getResultStatus(parsedItem.getResult_type(), parsedItem.getResult_id()).equals(AamFsResultStatus.PATH_NOT_FOUND)) {
                // The action is changed on the event itself, so the notify call below, and any
                // later reader of this event, sees REMOVED.
                apiEvent.setAction(WsActionType.REMOVED);           
            }
            
        } catch (NoRecordException ex) {
            // If the item is no longer in the database, a minimal payload with the id and path
            // from the event is sent as a removal.
            libraryItemJson.setId(apiEvent.getPrimaryKey());
            libraryItemJson.setPath(parsedItem.getPath());
            apiEvent.setAction(WsActionType.REMOVED);
        }
        // The action is read here, after the possible rewrites above, so a rewrite must happen
        // before this line.
        notify(libraryItemJson, apiEvent.getAction());
    }
}
