/*
 * Builds DELETE and UPDATE text by plain concatenation of the table and the caller's SQL, then
 * runs it through Handle.atomically. Each command therefore commits alone or rolls back to a
 * savepoint, and an SQLException becomes a SaveException.
 */
package cz.nn.nnmapper.util;

import cz.nn.nnmapper.exception.SaveException;
import cz.nn.nnmapper.handle.Handle;

import java.sql.SQLException;
import java.util.Map;

/**
 * Updates and deletes on a table with named parameters, run on a handle.
 */
public final class SqlCommandUtil {

    private SqlCommandUtil() {
    }

    /**
     * Runs {@code delete from <table> <condition>}, e.g. condition {@code where id in (:ids)}.
     *
     * @return the number of deleted rows
     * @throws SaveException when the database refuses it
     */
    public static int deleteWithNamedParams(Handle handle, String table, String condition, Map<String, ?> params) {
        return run(handle, "DELETE FROM " + table + " " + condition, params);
    }

    /**
     * Runs {@code update <table> set <assignments>}, e.g. assignments {@code a=:a where id in (:ids)}.
     *
     * @return the number of updated rows
     * @throws SaveException when the database refuses it
     */
    public static int updateWithNamedParams(Handle handle, String table, String assignments, Map<String, ?> params) {
        return run(handle, "UPDATE " + table + " SET " + assignments, params);
    }

    private static int run(Handle handle, String sql, Map<String, ?> params) {
        try {
            // Only SQLException is wrapped; a runtime failure passes through unchanged after
            // atomically has rolled back.
            return handle.atomically(() -> handle.update(sql, params));
        } catch (SQLException e) {
            // The message carries the full SQL, e.g. "Cannot run DELETE FROM t where id in (:ids):
            // " followed by the driver text.
            throw new SaveException("Cannot run " + sql, e);
        }
    }
}
