/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package cz.nn.nnmapper.exception;

/**
 * Thrown where a required row is missing: a load or select of exactly one record that finds none,
 * or a delete by id that removes nothing.
 */
public class NoRecordException extends RuntimeException {

    public NoRecordException(String message) {
        super(message);
    }
}
