/*
 * A join marker for a list association that passes no field name to Join.
 */
package cz.nn.nnmapper;

/**
 * Fills a {@code List} {@link Assoc} field with the joined rows (an empty list when there are none).
 */
public class ToMany<T> extends Join<T> {

    public ToMany(Class<T> type) {
        super(type, null);
    }
}
