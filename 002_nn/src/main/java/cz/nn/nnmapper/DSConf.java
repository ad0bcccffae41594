/*
 * Holds the one DataSource the mapper uses and hands out Handles on it. The common Spring
 * configuration creates it on the shared pool bean.
 */
package cz.nn.nnmapper;

import cz.nn.nnmapper.handle.Handle;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * The mapper's access to the database. Every relation, command and handle gets its connection
 * here through {@link DataSourceUtils}, so inside a Spring transaction they all share the
 * transaction's connection and take part in its commit or rollback.
 */
public class DSConf {

    private final DataSource dataSource;

    public DSConf(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Opens a handle on a connection of the data source: the transaction's connection when a Spring
     * transaction is active, otherwise a connection of its own. Close it (try-with-resources) to give
     * the connection back.
     */
    public Handle createHandle() {
        // The handle receives the data source along with the connection. A failure to connect
        // surfaces from DataSourceUtils as Spring's CannotGetJdbcConnectionException rather than
        // as a SQLException.
        return new Handle(DataSourceUtils.getConnection(dataSource), dataSource);
    }
}
