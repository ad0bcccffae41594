/*
 * Publishes a JsonRpcNotification to a broker destination by passing it to SimpMessagingTemplate,
 * which converts it into the message payload. A MessagingException is caught and logged, so a
 * failed send never reaches the caller.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.MessagingException;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

/**
 * Sends notifications to the subscribers of a websocket topic through the message broker; the
 * notification goes out as JSON.
 */
@Slf4j
@Component
public class NotificationSender {

    private final SimpMessagingTemplate messagingTemplate;

    public NotificationSender(SimpMessagingTemplate messagingTemplate) {
        this.messagingTemplate = messagingTemplate;
    }

    /**
     * Sends the notification to the topic, e.g. "/topic/clock". A failure is logged; the caller
     * goes on.
     */
    public void sendMessage(JsonRpcNotification<?> notification, String topic) {
        try {
            // convertAndSend runs the configured converter before sending. A conversion failure is
            // a MessagingException subtype, so it is caught here as well.
            messagingTemplate.convertAndSend(topic, notification);
        } catch (MessagingException e) {
            // Only MessagingException is caught; any other runtime exception still reaches the
            // caller.
            log.error("Notification to {} could not be sent", topic, e);
        }
    }
}
