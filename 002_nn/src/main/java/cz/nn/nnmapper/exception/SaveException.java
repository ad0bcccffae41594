/*
 * Wraps a driver SQLException in an unchecked exception and keeps it for callers that inspect the
 * cause.
 */
package cz.nn.nnmapper.exception;

import java.sql.SQLException;

/**
 * Thrown where a write fails (save, delete, insert, update or any other command). It carries the
 * driver's {@link SQLException}, whose message and SQL state tell the cause (duplicate key,
 * serialization failure...). Inside a transaction the failed statement is rolled back to a savepoint,
 * so the transaction stays usable after this exception is caught.
 */
public class SaveException extends RuntimeException {

    private final SQLException sqlException;

    public SaveException(String message, SQLException sqlException) {
        // For example, the message "Cannot run X" and the driver text "boom" give "Cannot run X:
        // boom", and the driver exception also becomes the cause.
        super(message + ": " + sqlException.getMessage(), sqlException);
        this.sqlException = sqlException;
    }

    public SQLException getSqlException() {
        return sqlException;
    }
}
