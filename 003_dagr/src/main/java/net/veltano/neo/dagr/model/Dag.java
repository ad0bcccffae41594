/*
 * Bean tree that Jackson reads from dags.json: each graph holds nodes, and each node names a
 * repository, a ref and a mutable build state. nodes starts empty, so a graph without a nodes key
 * gives Dags an empty stream, not null.
 */
package net.veltano.neo.dagr.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph of build nodes, as read from the data file that Dags loads.
 */
public class Dag {

    private List<Node> nodes = new ArrayList<>();

    public List<Node> getNodes() {
        return nodes;
    }

    public void setNodes(List<Node> nodes) {
        this.nodes = nodes;
    }

    /**
     * One node of the graph: the build of a repository at a ref, and the state of that build.
     */
    public static class Node {

        /**
         * Build states that the bus moves a node through.
         */
        public enum State {
            /**
             * Jackson reads and writes these by name, so the JSON on /patata and in dags.json
             * carries, for example, "BEING_CLEANED"; renaming a constant changes both.
             */
            DIRTY,
            BEING_CLEANED,
            CLEAN,
            CLEANING_FAILED
        }

        private String id;
        private String name;
        private String repoFullname;
        private String ref;
        /**
         * Null when the JSON gives none, as in the test's "ready" message.
         */
        private State state;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRepoFullname() {
            return repoFullname;
        }

        public void setRepoFullname(String repoFullname) {
            this.repoFullname = repoFullname;
        }

        public String getRef() {
            return ref;
        }

        public void setRef(String ref) {
            this.ref = ref;
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }
    }
}
