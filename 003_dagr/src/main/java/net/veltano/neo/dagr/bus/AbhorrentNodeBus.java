/*
 * Maps build and push events for a repository and ref to node state changes, and publishes one
 * event per matching node on a shared Rx stream. send looks the nodes up through Dags, updates
 * each node's state in place, then emits an event carrying the original type and the node.
 * Observers subscribe through toObservable, and getInstance gives every caller the same subject.
 */
package net.veltano.neo.dagr.bus;

import java.util.List;

import net.veltano.neo.dagr.Dags;
import net.veltano.neo.dagr.model.Dag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Singleton bus that maps incoming events to node state changes
 * and publishes the affected nodes to its observers.
 */
public class AbhorrentNodeBus implements Bus<Dag.Node> {

    private static final Logger log = LoggerFactory.getLogger("net.veltano.neo.dagr.bus"); 
    
    /**
     * SerializedSubject lets send run on several threads while observers still get one onNext at a
     * time; the PublishSubject inside replays nothing, so observers see only events sent after
     * they subscribe.
     */
    private final Subject<Event<Dag.Node>, Event<Dag.Node>> nodeBus = new SerializedSubject<>(PublishSubject.create());
    
    private final Dags dags = Dags.getInstance(); 
    
    @Override
    public void send(Event.Type type, String repo_fullname, String ref) {
        try {
            // Example: PUSH and DEPENDENCY both give DIRTY, and BUILD_STARTED gives BEING_CLEANED;
            // any other type, such as STATE_CHANGE_HACK, leaves newState null.
            Dag.Node.State newState;
            if (type.equals(Event.Type.BUILD_STARTED) ) {
                newState = Dag.Node.State.BEING_CLEANED;
            } else if (type.equals(Event.Type.PUSH) ) {
                newState = Dag.Node.State.DIRTY;
            } else if (type.equals(Event.Type.DEPENDENCY) ) {
                newState = Dag.Node.State.DIRTY;
            } else if (type.equals(Event.Type.BUILD_ERROR) ) {
                newState = Dag.Node.State.CLEANING_FAILED;
            } else if (type.equals(Event.Type.BUILD_OK) ) {
                newState = Dag.Node.State.CLEAN;
            } else {
                newState = null;
            }
            // An empty list means no state changes and no events.
            List<Dag.Node> nodes = dags.getNodesByRepoFullnameAndRef(repo_fullname, ref);
            log.debug("[bus] found {} nodes with repo_fullname='{}' and ref='{}'", nodes.size(), repo_fullname, ref);
            System.out.println("[bus] found " + nodes.size() + " nodes with repo_fullname='" + repo_fullname + "' and ref='" + ref + "'");
            for (Dag.Node node : nodes) {
                Dag.Node.State previousState = node.getState();
                // The state is written only when both states are non-null and differ, so a null
                // new state or a stateless node keeps what it has but is still published below.
                if (newState != null && previousState != null) {
                    if (!previousState.equals(newState)) {
                        node.setState(newState);
                    }
                }
                log.debug("[bus] notiying observers that state of node {} ({}) changed from {} to {}", 
                            node.getName(), 
                            node.getId(), 
                            previousState, 
                            node.getState());
                System.out.println("[bus] notiying observers that state of node " 
                            + node.getName() + " (" 
                            + node.getId() + ") changed from " 
                            + previousState + " to " 
                            + node.getState());
                // Each matched node gets its own event, even if its state did not change;
                // subscribers run on this thread before the loop continues.
                nodeBus.onNext(new Event<Dag.Node>() {
                    @Override
                    public Type getType() {
                        return type;
                    }
                    @Override
                    public Dag.Node get() {
                        return node;
                    }
                });
            }
        } catch (Exception e) {
            // Nodes handled before the failure keep their new state and their events stay
            // published.
            log.error("[bus] exception {} logged and re-thrown", e.getMessage());
            System.err.println("[bus] exception " + e.getMessage() + "logged and re-thrown");
            throw e;
        }
    }

    @Override
    public Observable<Event<Dag.Node>> toObservable() {
        return nodeBus;
    }

    private AbhorrentNodeBus() {
    }

    private static class LazyHolder {
        /**
         * The JVM initializes the holder class once, on the first getInstance call, so the
         * instance is created lazily and only once.
         */
        private static final AbhorrentNodeBus INSTANCE = new AbhorrentNodeBus();
    }

    public static AbhorrentNodeBus getInstance() {
        return LazyHolder.INSTANCE;
    }
}
