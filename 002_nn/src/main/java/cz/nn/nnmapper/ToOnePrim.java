/*
 * A join marker for a single association reached by primary key; it passes no field name to Join.
 */
package cz.nn.nnmapper;

/**
 * Fills a single {@link Assoc} field with the joined row (null when there is none) like
 * {@link ToOne}; used for a row that the parent points at by its primary key.
 */
public class ToOnePrim<T> extends Join<T> {

    public ToOnePrim(Class<T> type) {
        super(type, null);
    }
}
