/*
 * A join marker for a single association that can name the field to fill; the one-argument form
 * passes null as the field name.
 */
package cz.nn.nnmapper;

/**
 * Fills a single {@link Assoc} field with the joined row (null when there is none), typically a row
 * that belongs to the parent (its foreign key points at the parent).
 */
public class ToOne<T> extends Join<T> {

    public ToOne(Class<T> type) {
        super(type, null);
    }

    /**
     * Fills the named field.
     */
    public ToOne(Class<T> type, String fieldName) {
        super(type, fieldName);
    }
}
