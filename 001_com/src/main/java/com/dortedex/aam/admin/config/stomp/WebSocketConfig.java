/*
 * Sets up Spring's STOMP-over-websocket messaging. Both endpoints share one handshake handler,
 * which tries to fix the connection's user before any frame arrives. Every frame a client sends
 * then passes stompAuthInterceptor, and each websocket connection's handler is wrapped by
 * stompConnectionHolder. Messages are routed by an in-memory broker for destinations under /topic.
 * The same interceptor instance does two jobs: it guards the inbound channel, and the handshake
 * handler calls it directly to turn a token into a user.
 */
package com.dortedex.aam.admin.config.stomp;

import com.dortedex.aam.admin.config.CustomBearerTokenResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.Map;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

/**
 * The STOMP message broker of the live notifications. Clients connect to one of two websocket
 * endpoints and subscribe to the producers' topics under /topic (e.g. /topic/clock):
 * <ul>
 * <li>/stomp/notifications for the web client, signed in by its access token (the access-token
 * cookie or the Authorization header of the handshake, or the Authorization header of the STOMP
 * CONNECT frame);</li>
 * <li>/api/v1.1/notifications for the operational API, whose handshake passes the digest
 * authentication of /api/**.</li>
 * </ul>
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    /**
     * Both paths go to one addEndpoint call, so they share the handshake handler. No withSockJS
     * call follows, so only native websocket handshakes are accepted on either path.
     */
    public static final String WEB_ENDPOINT = "/stomp/notifications";
    public static final String API_ENDPOINT = "/api/v1.1/notifications";
    /**
     * Prefix given to the simple broker. Subscriptions and broadcasts are kept and delivered only
     * for destinations that start with it, e.g. /topic/clock.
     */
    public static final String TOPIC_PREFIX = "/topic";

    /**
     * Used twice: as the inbound channel interceptor, and by TokenHandshakeHandler to check a
     * token taken from the handshake request.
     */
    private final StompAuthInterceptor stompAuthInterceptor;
    /**
     * Its decorate method has the shape of a WebSocketHandlerDecoratorFactory. It receives the
     * handler for a connection and returns the handler used in its place.
     */
    private final StompConnectionHolder stompConnectionHolder;

    public WebSocketConfig(StompAuthInterceptor stompAuthInterceptor, StompConnectionHolder stompConnectionHolder) {
        this.stompAuthInterceptor = stompAuthInterceptor;
        this.stompConnectionHolder = stompConnectionHolder;
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // One TokenHandshakeHandler instance serves both paths, so the user rule is the same on
        // each. setOrder(0) must stay below the order of any other handler mapping that also
        // matches these paths.
        registry.addEndpoint(WEB_ENDPOINT, API_ENDPOINT).setHandshakeHandler(new TokenHandshakeHandler());
        // Ahead of the view controllers of MvcConfig, whose two-segment pattern would otherwise
        // forward /stomp/notifications to the single-page application.
        registry.setOrder(0);
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The broker runs inside this application, with no external relay. Subscriptions and
        // queued messages exist only in this process and are lost on restart.
        registry.enableSimpleBroker(TOPIC_PREFIX);
        // Updates of one topic reach each client in the order they were sent.
        registry.setPreservePublishOrder(true);
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        // Runs for each frame a client sends (CONNECT, SUBSCRIBE, SEND and so on) before the
        // broker sees it.
        registration.interceptors(stompAuthInterceptor);
    }

    @Override
    public void configureWebSocketTransport(WebSocketTransportRegistration registration) {
        // Applied to each new websocket connection. The method reference adapts decorate to the
        // decorator factory interface.
        registration.addDecoratorFactory(stompConnectionHolder::decorate);
    }

    /**
     * The user of a handshake: the one that the HTTP security signed in (digest on /api/**),
     * otherwise the owner of the request's access token. Null when neither is there; the STOMP
     * CONNECT frame must then sign in.
     */
    private class TokenHandshakeHandler extends DefaultHandshakeHandler {

        /**
         * Created with new rather than injected, so it is not a Spring bean. Whatever it needs
         * must come from its no-argument constructor.
         */
        private final CustomBearerTokenResolver bearerTokenResolver = new CustomBearerTokenResolver();

        /**
         * Called once per handshake. The Principal it returns becomes the session's user for every
         * later STOMP frame of that connection.
         */
        @Override
        protected Principal determineUser(ServerHttpRequest request, WebSocketHandler wsHandler, Map<String, Object> attributes) {
            // The default gives the principal the servlet request already carries, which is set
            // when HTTP security signed in the handshake request.
            Principal user = super.determineUser(request, wsHandler, attributes);
            // The token lookup runs only when no principal exists and the request is a servlet
            // request. Only then are its cookies and headers reachable; other request types keep a
            // null user.
            if (user == null && request instanceof ServletServerHttpRequest servletRequest) {
                HttpServletRequest httpServletRequest = servletRequest.getServletRequest();
                // The result of authenticate, null included, becomes the connection's user.
                user = stompAuthInterceptor.authenticate(bearerTokenResolver.resolve(httpServletRequest));
            }
            return user;
        }
    }
}
