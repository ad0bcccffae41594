/*
 * Static helpers that run caller-written SQL with named parameters. Each one opens and closes its
 * own handle from a DSConf, except the insert overload that takes a handle. Rows become scalars,
 * maps keyed by column label, or objects filled by EntityMeta. Writes run inside
 * handle.atomically.
 */
package cz.nn.nnmapper;

import cz.nn.nnmapper.exception.SaveException;
import cz.nn.nnmapper.handle.Handle;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Plain SQL statements with named parameters ({@code :name}). Writes that fail throw
 * {@link SaveException}; reads that fail throw Spring's {@code DataAccessException}.
 */
public final class RsCommand {

    /**
     * Only static methods; no instances are made.
     */
    private RsCommand() {
    }

    /**
     * Inserts a row with the given column values (the other columns take their defaults) and returns
     * the listed columns of the inserted row, e.g. the generated id.
     */
    public static Map<String, Object> insertAndGetDefaults(Handle handle, String table, Map<String, ?> values,
            List<String> returnedColumns) {
        Map<String, Object> params = new HashMap<>();
        List<String> columns = new ArrayList<>();
        List<String> placeholders = new ArrayList<>();
        values.forEach((column, value) -> {
            String param = "nnmapper_p" + params.size();
            columns.add(EntityMeta.quote(column));
            placeholders.add(":" + param);
            params.put(param, value);
        });
        // The table name is used as given, unlike the column names, which go through
        // EntityMeta.quote.
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table);
        // E.g. values {name: x} and returned [id] build INSERT INTO <table> (<name>) VALUES
        // (:nnmapper_p0) RETURNING <id> and give a map such as {id: 7}; an empty values map
        // inserts defaults only.
        sql.append(columns.isEmpty() ? " DEFAULT VALUES"
                : " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", placeholders) + ")");
        if (!returnedColumns.isEmpty()) {
            sql.append(" RETURNING ").append(String.join(", ", returnedColumns.stream().map(EntityMeta::quote).toList()));
        }
        try {
            return handle.atomically(() -> {
                // Without returned columns there is no RETURNING clause, so the statement runs as
                // an update and an empty map comes back.
                if (returnedColumns.isEmpty()) {
                    handle.update(sql.toString(), params);
                    return new LinkedHashMap<>();
                }
                return handle.query(sql.toString(), params, (rs, n) -> row(rs)).getFirst();
            });
        } catch (SQLException e) {
            throw new SaveException("Cannot insert into " + table, e);
        }
    }

    /**
     * The handle is closed when the insert returns or throws.
     */
    public static Map<String, Object> insertAndGetDefaults(DSConf dsConf, String table, Map<String, ?> values,
            List<String> returnedColumns) {
        try (Handle handle = dsConf.createHandle()) {
            return insertAndGetDefaults(handle, table, values, returnedColumns);
        }
    }

    /**
     * The first column of the first row as the given type, null when there is no row.
     */
    public static <T> T selectOneScalar(DSConf dsConf, Class<T> type, String sql, Map<String, ?> params) {
        try (Handle handle = dsConf.createHandle()) {
            // Every row is read and converted, but only the first is returned.
            List<Object> values = handle.query(sql, params, (rs, n) -> EntityMeta.read(rs, 1, type));
            return values.isEmpty() ? null : type.cast(values.getFirst());
        } catch (SQLException e) {
            throw Relation.readFailure(sql, e);
        }
    }

    /**
     * The first row as an object of the given class, its fields filled from the columns of the same
     * name in snake_case (e.g. {@code max_depth} into {@code maxDepth}); empty when there is no row.
     */
    public static <T> Optional<T> getOne(DSConf dsConf, Class<T> type, String sql, Map<String, ?> params) {
        EntityMeta meta = EntityMeta.of(type);
        try (Handle handle = dsConf.createHandle()) {
            List<T> rows = handle.query(sql, params, (rs, n) -> {
                // Each row gets a fresh instance, and only the first is returned.
                T row = type.cast(meta.newInstance());
                meta.fill(row, rs);
                return row;
            });
            return rows.isEmpty() ? Optional.empty() : Optional.of(rows.getFirst());
        } catch (SQLException e) {
            throw Relation.readFailure(sql, e);
        }
    }

    /**
     * The next value of the sequence.
     */
    public static long selectNextSequence(DSConf dsConf, String sequence) {
        // The sequence name is bound as a parameter and cast to regclass, so the database resolves
        // it and it is never spliced into the SQL.
        return selectOneScalar(dsConf, Long.class, "SELECT nextval(CAST(:sequence AS regclass))",
                Map.of("sequence", sequence));
    }

    public static void execute(DSConf dsConf, String sql) {
        execute(dsConf, sql, Map.of());
    }

    /**
     * Runs a statement that returns no rows (update, delete, insert...).
     */
    public static void execute(DSConf dsConf, String sql, Map<String, ?> params) {
        try (Handle handle = dsConf.createHandle()) {
            handle.atomically(() -> handle.update(sql, params));
        } catch (SQLException e) {
            throw new SaveException("Cannot run " + sql, e);
        }
    }

    /**
     * Every row as a map from column label to value, in column order.
     */
    public static List<LinkedHashMap<String, Object>> selectMultipleVectors(DSConf dsConf, String sql, Map<String, ?> params) {
        try (Handle handle = dsConf.createHandle()) {
            return handle.query(sql, params, (rs, n) -> row(rs));
        } catch (SQLException e) {
            throw Relation.readFailure(sql, e);
        }
    }

    private static LinkedHashMap<String, Object> row(java.sql.ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        // Columns that share a label collapse into one entry: the later value replaces the earlier
        // one at the earlier position.
        for (int i = 1; i <= md.getColumnCount(); i++) {
            row.put(md.getColumnLabel(i), rs.getObject(i));
        }
        return row;
    }
}
