/*
 * Loads the graph list from dags.json once, on the first getInstance, and looks up nodes by
 * repository and ref across all graphs. Lookups return the very Node objects held in that list, so
 * a state set on one is seen by every later lookup.
 */
package net.veltano.neo.dagr;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import net.veltano.neo.dagr.model.Dag;

/**
 * Singleton that serves the nodes of the graphs listed in the data file dags.json, which ships
 * in the web app's resources and is read on the first getInstance call.
 */
public final class Dags {

    private static final String DATA_FILE = "/dags.json";

    private final List<Dag> dags;

    private Dags() {
        try (InputStream in = Dags.class.getResourceAsStream(DATA_FILE)) {
            dags = new ObjectMapper().readValue(in, new TypeReference<List<Dag>>() { });
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + DATA_FILE, e);
        }
    }

    /**
     * The nodes, of every graph, built from the given repository at the given ref.
     */
    public List<Dag.Node> getNodesByRepoFullnameAndRef(String repoFullname, String ref) {
        // A null argument throws NullPointerException; a node whose fields are null simply does
        // not match. The returned list cannot be modified.
        return dags.stream()
                   .flatMap(dag -> dag.getNodes().stream())
                   .filter(node -> repoFullname.equals(node.getRepoFullname()) && ref.equals(node.getRef()))
                   .toList();
    }

    /**
     * The JVM initializes this class only on the first getInstance, once and thread-safely.
     */
    private static class LazyHolder {
        private static final Dags INSTANCE = new Dags();
    }

    public static Dags getInstance() {
        return LazyHolder.INSTANCE;
    }
}
