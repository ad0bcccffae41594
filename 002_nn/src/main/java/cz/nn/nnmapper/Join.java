/*
 * Configuration of one association. Besides the alias, nested joins and null rules it shares with
 * Relation, it keeps the parent field name, an orphan-deletion flag and an extra SQL condition.
 * Loader reads the alias and the condition when selecting. Relation.save reads the flag, and its
 * orphan delete reads the condition. Each with-method changes this instance and returns it for
 * chaining.
 */
package cz.nn.nnmapper;

import java.util.List;

/**
 * An association of a {@link Relation} (or of another join) filled from a joined table: the
 * {@link Assoc} field of the parent whose type (or list element type) is this join's class, or the
 * field named in the constructor. The alias names the joined table in the SQL given to the select
 * methods; when that SQL joins the alias, its columns are read from the same rows, otherwise the
 * mapper loads the association itself through the {@link Assoc} columns. A save writes the joined
 * objects too.
 */
public abstract class Join<T> extends Node<T> {

    final String fieldName;
    boolean deleteOrphan;
    String condition;

    Join(Class<T> type, String fieldName) {
        super(type);
        this.fieldName = fieldName;
    }

    /**
     * The columns are read inline only when the select fragment joins this same alias; otherwise
     * Loader generates an alias such as _2 and loads the join separately.
     */
    public Join<T> withAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public Join<T> withJoins(Join<?>... joins) {
        this.joins = List.of(joins);
        return this;
    }

    public Join<T> withNonInsertableNulls() {
        this.nonInsertableNulls = true;
        return this;
    }

    public Join<T> withNonUpdatableNulls() {
        this.nonUpdatableNulls = true;
        return this;
    }

    /**
     * On save, rows of the joined table that belong to the parent but are no longer in its list are
     * deleted.
     */
    public Join<T> withDeleteOrphan() {
        this.deleteOrphan = true;
        return this;
    }

    /**
     * An extra SQL condition on the joined table's columns (e.g. {@code objecttype=2}), used where
     * the mapper loads the association itself and where it deletes orphans.
     */
    public Join<T> withCondition(String condition) {
        this.condition = condition;
        return this;
    }
}
