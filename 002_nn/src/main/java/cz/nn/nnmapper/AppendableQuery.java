/*
 * Builds SQL text and its named parameters together. The mapper reads both back through the
 * package-private getters once all conditions have been appended.
 */
package cz.nn.nnmapper;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link SimpleQuery} fragment to which conditions are added one by one: the first one opens the
 * where clause, the next ones join it with {@code and}.
 */
public class AppendableQuery {

    private final StringBuilder sql;
    private final Map<String, Object> params;
    /**
     * Chooses the joining word for the next condition. It is false until the first condition is
     * added, unless the constructor says the base SQL already has a where clause.
     */
    private boolean whereAdded;

    public AppendableQuery(String sql) {
        this(sql, Map.of(), false);
    }

    public AppendableQuery(String sql, Map<String, ?> params) {
        this(sql, params, false);
    }

    /**
     * @param whereAdded true when the given SQL already ends with a where clause
     */
    public AppendableQuery(String sql, Map<String, ?> params, boolean whereAdded) {
        this.sql = new StringBuilder(sql);
        // The parameters are copied into a mutable map, so immutable inputs such as Map.of can be
        // extended. A later parameter with the same name overwrites the earlier one.
        this.params = new HashMap<>(params);
        this.whereAdded = whereAdded;
    }

    public void appendCondition(String condition, Map<String, ?> params) {
        // Example: "select * from sec_users", then "login = :login", then "verified = :v" gives
        // "select * from sec_users where login = :login and verified = :v". Condition text is
        // appended as it is, so a condition containing or needs its own parentheses.
        sql.append(whereAdded ? " and " : " where ").append(condition);
        whereAdded = true;
        this.params.putAll(params);
    }

    String getSql() {
        return sql.toString();
    }

    Map<String, Object> getParams() {
        return params;
    }
}
