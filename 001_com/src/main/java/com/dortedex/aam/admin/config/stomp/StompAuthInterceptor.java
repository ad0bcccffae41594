/*
 * Runs as a channel interceptor on inbound STOMP frames and acts by command. CONNECT and STOMP
 * sign the connection in, SUBSCRIBE checks access to the destination, SEND is refused, and every
 * other frame passes. Access tokens are checked through an OpaqueTokenAuthenticationProvider built
 * on the injected introspector. A signed-in user is recorded in StompConnectionHolder under the
 * session id. A topic's permissions come from the first BaseProducer whose topic equals the
 * destination, and refusals are thrown from preSend as Spring Security exceptions.
 */
package com.dortedex.aam.admin.config.stomp;

import com.dortedex.aam.admin.config.oauth2.CustomOpaqueTokenIntrospector;
import com.dortedex.aam.admin.notification.base.BaseProducer;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.security.Principal;
import java.util.Arrays;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpHeaders;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.OpaqueTokenAuthenticationProvider;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;
import org.springframework.stereotype.Component;

/**
 * Guards the STOMP frames that clients send to the notification endpoints.
 * <ul>
 * <li>CONNECT: a connection whose handshake carried no user (digest user of the operational API,
 * or the web client's access token) must sign in with the header "Authorization: Bearer
 * token"; otherwise it is refused.</li>
 * <li>SUBSCRIBE: the topic of a producer is open to users holding any one of the producer's
 * permissions (a producer without permissions is open to every signed-in user); a bearer token of
 * a user that is not registered here is refused.</li>
 * <li>SEND: refused, clients only listen.</li>
 * </ul>
 * A refused frame is answered with a STOMP ERROR frame.
 */
@Slf4j
@Component
public class StompAuthInterceptor implements ChannelInterceptor {

    private static final String BEARER_PREFIX = "bearer ";

    /**
     * Built in the constructor around the injected introspector rather than taken as a bean.
     */
    private final OpaqueTokenAuthenticationProvider authenticationProvider;
    private final StompConnectionHolder stompConnectionHolder;
    /**
     * An ObjectProvider, so the producers are looked up on every subscription rather than fixed at
     * construction.
     */
    private final ObjectProvider<BaseProducer<?>> producers;

    public StompAuthInterceptor(OpaqueTokenIntrospector opaqueTokenIntrospector, StompConnectionHolder stompConnectionHolder,
                                ObjectProvider<BaseProducer<?>> producers) {
        this.authenticationProvider = new OpaqueTokenAuthenticationProvider(opaqueTokenIntrospector);
        this.stompConnectionHolder = stompConnectionHolder;
        this.producers = producers;
    }

    /**
     * The user of an access token, introspected at the IAM; null when the token is missing or not
     * active.
     */
    public Authentication authenticate(String token) {
        // A null or blank token returns null before any introspection call.
        if (token == null || token.isBlank()) {
            return null;
        }
        try {
            // On success, the provider returns an authenticated BearerTokenAuthentication that
            // carries the token attributes, which isNotRegistered reads later.
            return authenticationProvider.authenticate(new BearerTokenAuthenticationToken(token));
        } catch (AuthenticationException e) {
            // An inactive or refused token is logged at info level with the exception message
            // only, and it is mapped to null; connect turns that into Not signed in.
            log.info("Websocket access token refused: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
        // Messages with no STOMP accessor or no command pass through unchecked.
        if (accessor == null || accessor.getCommand() == null) {
            return message;
        }
        // STOMP is the CONNECT frame's other name in STOMP 1.2, so both go through connect.
        if (StompCommand.CONNECT.equals(accessor.getCommand()) || StompCommand.STOMP.equals(accessor.getCommand())) {
            connect(accessor);
        } else if (StompCommand.SUBSCRIBE.equals(accessor.getCommand())) {
            subscribe(accessor);
        } else if (StompCommand.SEND.equals(accessor.getCommand())) {
            // Thrown rather than returning null, so the client gets an error frame instead of the
            // frame being dropped silently.
            throw new AccessDeniedException("Sending to " + accessor.getDestination() + " is not allowed");
        }
        // UNSUBSCRIBE, DISCONNECT, ACK and every other command reach this line unchanged.
        return message;
    }

    private void connect(StompHeaderAccessor accessor) {
        // A user from the handshake takes precedence; the Authorization native header is read only
        // when there is none.
        Principal user = accessor.getUser();
        if (user == null) {
            // bearerToken returns the header unchanged when it lacks the prefix, so a raw token
            // sent without Bearer is introspected as well.
            user = authenticate(bearerToken(accessor.getFirstNativeHeader(HttpHeaders.AUTHORIZATION)));
            if (user == null) {
                throw new BadCredentialsException("Not signed in");
            }
            // Setting the user on the CONNECT accessor makes it the session's principal for later
            // frames, which subscribe then reads from its own accessor.
            accessor.setUser(user);
        }
        // Also runs for handshake users; the holder ignores a session id it has not registered.
        stompConnectionHolder.setUser(accessor.getSessionId(), user.getName());
    }

    private void subscribe(StompHeaderAccessor accessor) {
        Principal user = accessor.getUser();
        String destination = accessor.getDestination();
        if (user == null) {
            throw new AccessDeniedException("Not signed in");
        }
        if (isNotRegistered(user)) {
            throw new AccessDeniedException("User " + user.getName() + " is not registered");
        }
        // orderedStream follows bean order and findFirst takes only the first producer with this
        // topic. A destination that no producer owns gives an empty Optional, and the subscription
        // is allowed.
        Optional<SecEPermission[]> permissions = producers.orderedStream()
                .filter(producer -> producer.getTopic().equals(destination))
                .map(BaseProducer::getPermissions)
                .findFirst();
        // An empty permission array passes isPermitted, so only producers that declare permissions
        // restrict their topic.
        if (permissions.isPresent() && !isPermitted(user, permissions.get())) {
            throw new AccessDeniedException("User " + user.getName() + " may not subscribe to " + destination);
        }
    }

    /**
     * A token whose user is known neither directly nor through a group is marked by the
     * introspection as not registered.
     */
    private boolean isNotRegistered(Principal user) {
        if (user instanceof BearerTokenAuthentication bearerTokenAuthentication) {
            Object registered = bearerTokenAuthentication.getTokenAttributes().get(CustomOpaqueTokenIntrospector.USER_REGISTERED);
            // A missing attribute counts as registered. Any value whose text is not true, ignoring
            // case (for example false or no), marks the user as not registered.
            return registered != null && !Boolean.parseBoolean(registered.toString());
        }
        // A principal that is not a BearerTokenAuthentication, such as a digest user from the
        // handshake, is never refused here.
        return false;
    }

    private boolean isPermitted(Principal user, SecEPermission[] permissions) {
        if (permissions.length == 0) {
            return true;
        }
        // A principal that is not an Authentication has no authorities, so a topic with
        // permissions refuses it.
        if (!(user instanceof Authentication authentication)) {
            return false;
        }
        // Admits the user when any granted authority string equals the name of any one listed
        // permission; the other permissions need not be held.
        return authentication.getAuthorities().stream()
                .anyMatch(authority -> Arrays.stream(permissions).anyMatch(permission -> permission.name().equals(authority.getAuthority())));
    }

    private static String bearerToken(String header) {
        // Case-insensitive prefix match, so Bearer x, bearer x and BEARER x all yield x. A null
        // header stays null, and authenticate then returns null.
        if (header != null && header.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            return header.substring(BEARER_PREFIX.length()).trim();
        }
        return header;
    }
}
