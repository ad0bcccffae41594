/*
 * Wraps one JDBC connection and its DataSource. update and query turn named-parameter SQL into a
 * bound PreparedStatement through prepare and bind, and atomically groups calls into a transaction
 * or a savepoint on that same connection. close hands the connection back through Spring's
 * DataSourceUtils. Every call shares the one connection, so its auto-commit and transaction state
 * carry over from call to call until close.
 */
package cz.nn.nnmapper.handle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * One connection taken from a {@link cz.nn.nnmapper.DSConf}, closed to give it back. Runs SQL with
 * named parameters ({@code :name}); a collection value expands into a list for {@code in (:name)}.
 */
public class Handle implements AutoCloseable {

    private final Connection connection;
    private final DataSource dataSource;

    public Handle(Connection connection, DataSource dataSource) {
        this.connection = connection;
        this.dataSource = dataSource;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Runs a statement that returns no rows and gives its update count.
     */
    public int update(String sql, Map<String, ?> params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        }
    }

    /**
     * Runs a query and maps every row.
     */
    public <R> List<R> query(String sql, Map<String, ?> params, RowMapper<R> rowMapper) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<R> rows = new ArrayList<>();
            while (rs.next()) {
                // rows.size() before the add is the zero-based row number that RowMapper expects,
                // so the first row gets 0.
                rows.add(rowMapper.mapRow(rs, rows.size()));
            }
            return rows;
        }
    }

    /**
     * Runs the work as one unit: in a transaction of its own when the connection is in auto-commit
     * mode, otherwise (inside a running transaction) under a savepoint, so a failure undoes only this
     * work and leaves the surrounding transaction usable.
     */
    public <R> R atomically(Work<R> work) throws SQLException {
        // Auto-commit on means no transaction is running, so this call starts and ends one itself.
        if (connection.getAutoCommit()) {
            connection.setAutoCommit(false);
            try {
                R result = work.run();
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                // SQL and runtime failures both undo the work and are then rethrown unchanged.
                connection.rollback();
                throw e;
            } finally {
                // Restored in finally so a later call on the same connection sees auto-commit
                // again and takes this branch; without it the connection would stay in a
                // transaction.
                connection.setAutoCommit(true);
            }
        }
        // Auto-commit off means a caller's transaction is open, and the savepoint lets this work
        // roll back alone; nested atomically calls each add their own savepoint.
        Savepoint savepoint = connection.setSavepoint();
        try {
            R result = work.run();
            connection.releaseSavepoint(savepoint);
            return result;
        } catch (SQLException | RuntimeException e) {
            connection.rollback(savepoint);
            throw e;
        }
    }

    @Override
    public void close() {
        DataSourceUtils.releaseConnection(connection, dataSource);
    }

    private PreparedStatement prepare(String sql, Map<String, ?> params) throws SQLException {
        // Each :name becomes ?, one per element when the value is a collection, and
        // buildValueArray gives the values in placeholder order; a null params map is treated as
        // empty.
        ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sql);
        MapSqlParameterSource source = new MapSqlParameterSource(params == null ? Map.of() : params);
        String jdbcSql = NamedParameterUtils.substituteNamedParameters(parsedSql, source);
        Object[] values = NamedParameterUtils.buildValueArray(parsedSql, source, null);
        PreparedStatement ps = connection.prepareStatement(jdbcSql);
        try {
            // JDBC indexes start at 1 and advance once per placeholder, so a scalar followed by a
            // list of three ids binds indexes 1, then 2, 3 and 4.
            int index = 1;
            for (Object value : values) {
                if (value instanceof Iterable<?> items) {
                    // expanded by substituteNamedParameters into one placeholder per item (a tuple per array)
                    for (Object item : items) {
                        // Each element of an Object[] item is bound in turn, so two arrays of two
                        // values each fill four placeholders.
                        if (item instanceof Object[] tuple) {
                            for (Object element : tuple) {
                                bind(ps, index++, element);
                            }
                        } else {
                            bind(ps, index++, item);
                        }
                    }
                } else {
                    bind(ps, index++, value);
                }
            }
            return ps;
        } catch (SQLException | RuntimeException e) {
            // Closed here when binding fails, because the caller's try-with-resources never
            // receives the statement.
            ps.close();
            throw e;
        }
    }

    /**
     * Nulls and strings go untyped, so PostgreSQL takes the type from where they are used (a string
     * then also fits a uuid, inet or json column); enums go as their code.
     */
    private static void bind(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.NULL);
        } else if (value instanceof String || value instanceof Character) {
            ps.setObject(index, value.toString(), Types.OTHER);
        } else if (value instanceof Enum<?> constant) {
            ps.setObject(index, enumCode(constant));
        } else if (value instanceof Instant instant) {
            // An Instant is sent as an OffsetDateTime with an explicit zero offset, which keeps
            // the same moment.
            ps.setObject(index, OffsetDateTime.ofInstant(instant, ZoneOffset.UTC));
        } else if (value instanceof java.util.Date date && !(value instanceof java.sql.Date)
                && !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
            ps.setTimestamp(index, new Timestamp(date.getTime()));
        } else {
            ps.setObject(index, value);
        }
    }

    /**
     * The integer code of an enum that has {@code getCode()}, else its name.
     */
    private static Object enumCode(Enum<?> constant) {
        try {
            // An enum without a public no-argument getCode, or whose getCode throws, falls back to
            // name().
            return constant.getClass().getMethod("getCode").invoke(constant);
        } catch (ReflectiveOperationException e) {
            return constant.name();
        }
    }

    /**
     * Work run by {@link #atomically(Work)}.
     */
    @FunctionalInterface
    public interface Work<R> {
        R run() throws SQLException;
    }
}
