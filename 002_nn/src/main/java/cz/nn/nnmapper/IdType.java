package cz.nn.nnmapper;

/**
 * How the value of an {@link Id} column is obtained on insert.
 */
public enum IdType {
    /** The database generates the value (identity or serial column); it is read back after insert. */
    IDENTITY,
    /** The caller sets the value before insert. */
    PASSED
}
