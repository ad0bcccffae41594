/*
 * Holds an SQL tail and its named parameters. They come from literal text or are copied from an
 * AppendableQuery, and the mapper reads them through the package-private getters.
 */
package cz.nn.nnmapper;

import java.util.HashMap;
import java.util.Map;

/**
 * An SQL fragment that follows the mapper's {@code select ... from table alias} (joins, where,
 * order by, limit) with its named parameters.
 */
public class SimpleQuery {

    private final String sql;
    private final Map<String, Object> params;

    public SimpleQuery(String sql) {
        this(sql, Map.of());
    }

    public SimpleQuery(String sql, Map<String, ?> params) {
        this.sql = sql;
        // Copied into a mutable HashMap so the appending constructor can putAll more parameters;
        // the Map.of() passed by the one-argument constructor could not take them.
        this.params = new HashMap<>(params);
    }

    public SimpleQuery(AppendableQuery query) {
        this(query.getSql(), query.getParams());
    }

    /**
     * The built query followed by more SQL (e.g. {@code order by ... limit :limit}) and its parameters.
     */
    public SimpleQuery(AppendableQuery query, String appendSql, Map<String, ?> params) {
        this(query.getSql() + " " + appendSql, query.getParams());
        // A single space joins the two SQL parts, and a parameter given here replaces the query's
        // parameter of the same name.
        this.params.putAll(params);
    }

    String getSql() {
        return sql;
    }

    Map<String, Object> getParams() {
        return params;
    }
}
