// Part of the engine stand-in (see EngineStandIn): plain JDBC access to the server's database and
// the NOTIFY subscribe messages with which the engine reports the rows it changed.
package com.dortedex.aam.stubs.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries with positional binds on one connection (auto-commit off). A statement that changes rows
 * ends in "returning id, row_to_json(alias)::text as j" and goes through {@link #change}, which
 * sends, per changed row, {@code NOTIFY subscribe '{"t": table, "k": id, "e": event, "j": row}'}
 * (event 1 insert, 2 update, 4 delete). When a trigger on the table already notifies, the stand-in
 * sends nothing itself, so that each change is reported once.
 */
final class Db {

    static final int INSERT = 1;

    static final int UPDATE = 2;

    static final int DELETE = 4;

    /**
     * NOTIFY payloads must stay below 8000 bytes.
     */
    private static final int MAX_PAYLOAD = 7900;

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Connection conn;

    Db(Connection conn) {
        this.conn = conn;
    }

    List<Map<String, Object>> rows(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /**
     * The first row, or null.
     */
    Map<String, Object> row(String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = rows(sql, params);
        return rows.isEmpty() ? null : rows.getFirst();
    }

    /**
     * The first column of the first row, or null.
     */
    Object value(String sql, Object... params) throws SQLException {
        Map<String, Object> row = row(sql, params);
        return row == null ? null : row.values().iterator().next();
    }

    /**
     * Runs an insert, update or delete that returns "id" and "j" (the row as JSON) and reports each
     * returned row. Returns the ids of the rows changed.
     */
    List<Integer> change(String table, int event, String sql, Object... params) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        for (Map<String, Object> row : changedRows(table, event, sql, params)) {
            ids.add(((Number) row.get("id")).intValue());
        }
        return ids;
    }

    /**
     * Like {@link #change}, returning the rows that the statement returned.
     */
    List<Map<String, Object>> changedRows(String table, int event, String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = rows(sql, params);
        for (Map<String, Object> row : rows) {
            notifyChange(table, event, ((Number) row.get("id")).intValue(), (String) row.get("j"));
        }
        return rows;
    }

    /**
     * An integer column's value, whatever its integer type; null stays null.
     */
    static Integer integer(Object value) {
        return value == null ? null : ((Number) value).intValue();
    }

    Array intArray(List<Integer> values) throws SQLException {
        return conn.createArrayOf("int4", values.toArray());
    }

    void commit() throws SQLException {
        conn.commit();
    }

    void rollback() {
        try {
            conn.rollback();
        } catch (SQLException e) {
            // the connection is broken; isValid tells the caller
        }
    }

    boolean isValid() {
        try {
            return conn.isValid(2);
        } catch (SQLException e) {
            return false;
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private void notifyChange(String table, int event, int id, String rowJson) throws SQLException {
        Object notifies = value("select exists (select 1 from pg_trigger t join pg_proc p on p.oid = t.tgfoid"
                + " where t.tgrelid = to_regclass(?) and not t.tgisinternal and p.prosrc ilike '%notify%')", table);
        if (Boolean.TRUE.equals(notifies)) {
            return;
        }
        ObjectNode payload = JSON.createObjectNode();
        payload.put("t", table);
        payload.put("k", id);
        payload.put("e", event);
        try {
            payload.set("j", rowJson == null ? null : JSON.readTree(rowJson));
        } catch (java.io.IOException e) {
            throw new SQLException("row of " + table + " is not JSON", e);
        }
        dropLongestValuesToFit(payload);
        value("select pg_notify('subscribe', ?)", payload.toString());
    }

    /**
     * Large values (certificates and keys as hex) are left out of the row until the payload fits.
     */
    private static void dropLongestValuesToFit(ObjectNode payload) {
        JsonNode row = payload.get("j");
        while (row instanceof ObjectNode object && payload.toString().getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD) {
            String longest = null;
            int longestLength = -1;
            for (Iterator<Map.Entry<String, JsonNode>> it = object.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                int length = field.getValue().toString().length();
                if (length > longestLength) {
                    longest = field.getKey();
                    longestLength = length;
                }
            }
            object.remove(longest);
        }
    }
}
