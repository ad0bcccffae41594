/*
 * Settings shared by a relation and its joins: the mapped class, SQL alias, nested joins, and the
 * null and field exclusions that inserts and updates consult.
 */
package cz.nn.nnmapper;

import java.util.List;
import java.util.Set;

/**
 * What a {@link Relation} and each of its {@link Join}s are built with.
 */
abstract class Node<T> {

    final Class<T> type;
    String alias;
    List<Join<?>> joins = List.of();
    boolean nonInsertableNulls;
    boolean nonUpdatableNulls;
    Set<String> nonInsertableFields = Set.of();

    Node(Class<T> type) {
        this.type = type;
    }

    EntityMeta meta() {
        return EntityMeta.of(type);
    }
}
