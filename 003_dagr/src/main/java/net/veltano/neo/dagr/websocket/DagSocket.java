/*
 * Streams node updates from the shared bus to browsers connected through Atmosphere at /patata.
 * When a browser is ready, a subscription is stored under its resource uuid. Every node event then
 * goes to that resource only, JSON-encoded. Disconnect removes and cancels the subscription.
 * Messages a browser sends are decoded, logged and returned to Atmosphere, which encodes and
 * delivers them.
 */
package net.veltano.neo.dagr.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.veltano.neo.dagr.bus.AbhorrentNodeBus;
import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.model.Dag;

import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.Ready;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.Broadcaster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;

@ManagedService(path = "/patata")
public final class DagSocket {

    private final static Logger logger = LoggerFactory.getLogger(DagSocket.class);
    
    /**
     * The shared singleton bus, so every resource subscribes to the same subject.
     */
    private Bus<Dag.Node> bus = AbhorrentNodeBus.getInstance();

    /** Atmosphere keeps one instance of this service for all browsers, so one subscription per resource. */
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    @Ready
    public final void onReady(AtmosphereResource r) {
        logger.info("Browser {} connected.", r.uuid());
        
        // Every node event, of any type, is encoded and sent on the broadcaster to this resource only.
        subscriptions.put(r.uuid(),
                bus.toObservable()
                   .map(nodeevent -> nodeevent.get())
                   .subscribe(node -> broadcast(r, node)));
        logger.debug("[websocket] [broadcaster:#" + r.getBroadcaster().hashCode() + "] subscribed !");
    }
    
    /**
     * Runs on the thread that called send on the bus; a fresh encoder is built for each node.
     */
    private Dag.Node broadcast(AtmosphereResource r, Dag.Node node) {
        Broadcaster broadcaster = r.getBroadcaster();
        try {
            logger.debug("[websocket] received node '{}' from the bus", node.getName());
            System.out.println("[websocket] received node '" + node.getName() + "' from the bus");

            DagSocketMessage dagSocketMessage = new DagSocketMessage();
            dagSocketMessage.setNode(node);
            DagSocketMessageEncoderDecoder encoder = new DagSocketMessageEncoderDecoder();
            String encoded = encoder.encode(dagSocketMessage);
            
            logger.debug("[websocket] [broadcaster:#{}] about to broadcast: |{}|", broadcaster.hashCode(), encoded);
            System.out.println("[websocket] [broadcaster:#" + broadcaster.hashCode() + "] about to broadcast: |" + encoded + "|");

            // Passing r limits delivery to that one resource instead of every resource attached to
            // the broadcaster.
            broadcaster.broadcast(encoded, r);

        } catch (Exception e) {
            logger.error("[websocket] exception {} logged and re-thrown", e.getMessage());
            System.err.println("[websocket] exception " + e.getMessage() + "logged and re-thrown");
            // Rethrown after logging, so the failure leaves the subscriber rather than ending
            // here.
            throw e;
        }
        return node;
    }

    @Disconnect
    public final void onDisconnect(AtmosphereResourceEvent event) {
        // The entry was created in onReady under the same uuid; unsubscribing stops further node
        // events for this browser.
        subscriptions.remove(event.getResource().uuid()).unsubscribe();
        logger.debug("[websocket] [broadcaster:#{}] usubscribed !", event.getResource().getBroadcaster().hashCode());
        // A cancelled event is reported as unexpected before the client-closed case is checked.
        if (event.isCancelled()) {
            logger.info("Browser {} unexpectedly disconnected", event.getResource().uuid());
        } else if (event.isClosedByClient()) {
            logger.info("Browser {} closed the connection", event.getResource().uuid());
        }
    }

    /**
     * Atmosphere decodes the incoming text with the decoder and encodes the returned message with
     * the encoder before delivering it.
     */
    @Message(encoders = {DagSocketMessageEncoderDecoder.class}, decoders = {DagSocketMessageEncoderDecoder.class})
    public final DagSocketMessage onMessage(DagSocketMessage message) throws IOException {
        logger.info("{} is {}", message.getNode().getName(), message.getNode().getState());
        System.err.println(message.getNode().getName() + " is " + message.getNode().getState());
        return message;
    }
}
