/*
 * Tracks websocket sessions in two concurrent maps keyed by session id: sessions holds every open
 * session and userNames the user of those that have one. decorate must wrap the transport handler
 * for the maps to fill at all, and setUser only adds names for sessions already registered. The
 * close methods ask matching sessions to close, and the decorator's close callback removes their
 * entries, so the maps shrink when the close completes, not inside those methods. Producers are
 * told only when a user's last session goes.
 */
package com.dortedex.aam.admin.config.stomp;

import com.dortedex.aam.admin.notification.base.BaseProducer;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;

/**
 * Keeps the open websocket connections of the notification endpoints with the name of the user
 * that signed in on each, so that connections can be closed from the server: all of one endpoint
 * (when the operational API is switched off) or all of one user (when the user's credentials
 * change). When the last connection of a user closes, the producers are told.
 */
@Slf4j
@Component
public class StompConnectionHolder {

    /**
     * Holds every session from opening until the close callback runs, whether signed in or not.
     */
    private final Map<String, WebSocketSession> sessions = new ConcurrentHashMap<>();
    /**
     * A session without a user has no entry here, so this map can be smaller than sessions.
     */
    private final Map<String, String> userNames = new ConcurrentHashMap<>();
    private final ObjectProvider<BaseProducer<?>> producers;

    public StompConnectionHolder(ObjectProvider<BaseProducer<?>> producers) {
        this.producers = producers;
    }

    /**
     * Wraps the handler of the websocket transport so that connections are registered when they
     * open and dropped when they close.
     */
    public WebSocketHandler decorate(WebSocketHandler handler) {
        return new WebSocketHandlerDecorator(handler) {
            @Override
            public void afterConnectionEstablished(WebSocketSession session) throws Exception {
                // Registered before the delegate runs, so a CONNECT frame handled later already
                // finds its session when it calls setUser.
                sessions.put(session.getId(), session);
                Principal principal = session.getPrincipal();
                if (principal != null) {
                    // The handshake principal is recorded at once; a later setUser for the same
                    // session overwrites it.
                    userNames.put(session.getId(), principal.getName());
                }
                super.afterConnectionEstablished(session);
            }

            @Override
            public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
                try {
                    // The delegate runs first, and the finally block removes the entries even when
                    // it throws, so no stale session remains.
                    super.afterConnectionClosed(session, closeStatus);
                } finally {
                    connectionClosed(session.getId());
                }
            }
        };
    }

    /**
     * Records the user that signed in on the connection (a STOMP CONNECT may sign in a connection
     * whose handshake carried no user).
     */
    public void setUser(String sessionId, String userName) {
        // A session that was not opened through decorate, or was already removed, is ignored, so
        // userNames never holds names for unknown sessions.
        if (sessionId != null && userName != null && sessions.containsKey(sessionId)) {
            userNames.put(sessionId, userName);
        }
    }

    /**
     * Closes every connection whose address path ends with uriEnd, e.g. "/api/v1.1/notifications".
     */
    public void closeAllSessionsByUriEnd(String uriEnd) {
        // Sessions without a URI are skipped; a path ending in /api/v1.1/notifications matches
        // that suffix whatever comes before it.
        sessions.values().stream()
                .filter(session -> session.getUri() != null && session.getUri().getPath().endsWith(uriEnd))
                .forEach(session -> close(session, CloseStatus.NORMAL));
    }

    /**
     * Closes every connection of the user.
     */
    public void disconnectUser(String userName) {
        if (userName == null) {
            return;
        }
        sessions.values().stream()
                .filter(session -> userName.equals(userNames.get(session.getId())))
                .forEach(session -> close(session, CloseStatus.POLICY_VIOLATION));
    }

    private void close(WebSocketSession session, CloseStatus status) {
        try {
            // A session that is already closed is skipped, so repeated calls only close sessions
            // that are still open.
            if (session.isOpen()) {
                log.info("Closing websocket connection {} ({})", session.getId(), session.getUri());
                session.close(status);
            }
        } catch (IOException e) {
            // The failure is logged and the stream goes on with the next session.
            log.warn("Websocket connection {} could not be closed: {}", session.getId(), e.getMessage());
        }
    }

    private void connectionClosed(String sessionId) {
        sessions.remove(sessionId);
        // The name is removed before the check, so containsValue sees only the user's other
        // sessions; a user with two sessions triggers the producers only when the second one
        // closes.
        String userName = userNames.remove(sessionId);
        if (userName != null && !userNames.containsValue(userName)) {
            producers.orderedStream().forEach(producer -> {
                // Each producer runs inside its own try, so a RuntimeException in one is logged
                // and the remaining producers are still called.
                try {
                    producer.afterWebsocketConnectionClosed(userName);
                } catch (RuntimeException e) {
                    log.error("Closing the websocket connection of {} failed in {}", userName, producer.getClass().getSimpleName(), e);
                }
            });
        }
    }
}
