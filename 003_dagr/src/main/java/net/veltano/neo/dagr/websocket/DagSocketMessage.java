/*
 * Wrapper that gives the websocket JSON its one "node" key, as in
 * {"node":{"name":…,"state":"DIRTY"}}.
 */
package net.veltano.neo.dagr.websocket;

import net.veltano.neo.dagr.model.Dag;

/**
 * The JSON message exchanged on /patata: one node with its state.
 */
public class DagSocketMessage {

    private Dag.Node node;

    public Dag.Node getNode() {
        return node;
    }

    public void setNode(Dag.Node node) {
        this.node = node;
    }
}
