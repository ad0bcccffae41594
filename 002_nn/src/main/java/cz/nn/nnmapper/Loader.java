/*
 * Builds one combined select from a tree of plans, then turns the flat rows back into an object
 * graph. plan walks the joins depth first: joins whose alias the fragment joins go into the column
 * list, and the rest wait for loadSeparately. Each plan records where its columns start in the
 * row. fillInline deduplicates objects per parent by key. loadSeparately then runs batched IN
 * queries over the instances each plan collected. One Loader serves a single select, because the
 * alias counter and the plan state belong to it.
 */
package cz.nn.nnmapper;

import cz.nn.nnmapper.handle.Handle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one select of a relation: {@code select <columns> from <table> <alias> <fragment>}. The
 * columns are those of the relation's table and of every join whose alias the fragment joins (a
 * root column is labelled with its bare name, so an unqualified {@code order by} in the fragment
 * refers to the relation's table); rows are grouped by id into objects and their associations. Joins
 * that the fragment does not join are loaded afterwards, one query per join, through their
 * {@link Assoc} columns.
 */
final class Loader {

    /**
     * Captures the alias after each join <table> [as], case-insensitively and allowing only; e.g.
     * LEFT JOIN address AS a ON ... yields a. A target that is not a plain, dotted or quoted name,
     * such as a parenthesized subquery, does not match, so that join is loaded separately.
     */
    private static final Pattern JOINED_ALIAS = Pattern.compile(
            "(?i)\\bjoin\\s+(?:only\\s+)?[\\w.\"]+\\s+(?:as\\s+)?([a-z_][\\w]*)");
    /**
     * Maximum number of parent keys bound into one IN list; 2500 keys run as three queries of
     * 1000, 1000 and 500.
     */
    private static final int CHUNK = 1000;

    private final Handle handle;
    /**
     * Incremented before each use, so generated aliases start at _2 and never equal the root's
     * default _1; it advances even for joins that have their own alias.
     */
    private int aliasCounter = 1;

    Loader(Handle handle) {
        this.handle = handle;
    }

    /**
     * @param rootSource the table, or a subquery standing in for it
     */
    <T> List<T> select(Node<T> root, String rootSource, String fragment, Map<String, ?> params) throws SQLException {
        Set<String> joinedAliases = new HashSet<>();
        Matcher matcher = JOINED_ALIAS.matcher(fragment);
        while (matcher.find()) {
            joinedAliases.add(matcher.group(1).toLowerCase());
        }
        Plan rootPlan = new Plan(root, Relation.aliasOf(root), null);
        List<Plan> inline = new ArrayList<>();
        plan(rootPlan, joinedAliases, inline);

        StringBuilder sql = new StringBuilder("SELECT ");
        // JDBC columns count from 1, and start records where each plan's block begins; e.g. a root
        // with id and name takes 1-2, and a join aliased a with id and street takes 3-4.
        int index = 1;
        for (Plan plan : inline) {
            plan.start = index;
            for (EntityMeta.Column column : plan.meta.columns) {
                if (index > 1) {
                    sql.append(", ");
                }
                // Joined columns get labels like a.street, so they cannot clash with the root's
                // bare labels.
                sql.append(plan.alias).append('.').append(EntityMeta.quote(column.name)).append(" AS ")
                        .append(EntityMeta.quote(plan == rootPlan ? column.name : plan.alias + "." + column.name));
                index++;
            }
        }
        sql.append(" FROM ").append(rootSource).append(' ').append(rootPlan.alias).append(' ').append(fragment);

        // Keyed by the normalized root key in first-seen order, so the fragment's order by decides
        // the result order and repeated rows of one object merge into it.
        Map<Object, Object> roots = new LinkedHashMap<>();
        handle.query(sql.toString(), params, (rs, rowNum) -> {
            Object key = key(rootPlan, rs);
            Object entity = roots.get(key);
            if (entity == null) {
                entity = instantiate(rootPlan, rs);
                roots.put(key, entity);
            }
            // Called for every row, not only for new roots, since each joined row may add children
            // to an existing object.
            fillInline(rootPlan, entity, rs);
            return null;
        });
        // Runs after the main query, when every plan's instances list is complete, so each
        // separate join costs one query per chunk rather than one per object.
        for (Plan plan : inline) {
            for (Join<?> join : plan.separate) {
                loadSeparately(plan, join);
            }
        }
        @SuppressWarnings("unchecked")
        List<T> result = (List<T>) new ArrayList<>(roots.values());
        return result;
    }

    /**
     * Depth-first pre-order: a plan's columns come before those of its inline children, and select
     * lays out the columns in this order.
     */
    private void plan(Plan plan, Set<String> joinedAliases, List<Plan> inline) {
        inline.add(plan);
        for (Join<?> join : plan.node.joins) {
            String alias = aliasOf(join);
            if (joinedAliases.contains(alias.toLowerCase())) {
                Plan child = new Plan(join, alias, plan.meta.link(join));
                plan.inline.add(child);
                plan(child, joinedAliases, inline);
            } else {
                plan.separate.add(join);
            }
        }
    }

    private String aliasOf(Join<?> join) {
        aliasCounter++;
        return join.alias != null ? join.alias : "_" + aliasCounter;
    }

    /**
     * Children are deduplicated per parent; with phones joined under addresses, the rows (person
     * 1, address 5, phone 7) and (person 1, address 5, phone 8) create address 5 once and give it
     * both phones.
     */
    private void fillInline(Plan plan, Object parent, ResultSet rs) throws SQLException {
        for (Plan child : plan.inline) {
            Object key = key(child, rs);
            if (key == null) {
                // A null key means the left join found no child, so that child's own children are
                // skipped too.
                continue;
            }
            Map<Object, Object> seen = child.seen.computeIfAbsent(parent, p -> new LinkedHashMap<>());
            Object entity = seen.get(key);
            if (entity == null) {
                entity = instantiate(child, rs);
                seen.put(key, entity);
                attach(parent, child.link, entity);
            }
            fillInline(child, entity, rs);
        }
    }

    /**
     * The row's identity for a plan: its id, or all its columns when the class has no id; null when
     * a left join found no row.
     */
    private static Object key(Plan plan, ResultSet rs) throws SQLException {
        EntityMeta meta = plan.meta;
        if (meta.id != null) {
            // normalize makes an Integer 5 and a Long 5 the same map key.
            return normalize(rs.getObject(plan.start + meta.columns.indexOf(meta.id)));
        }
        List<Object> values = new ArrayList<>();
        boolean any = false;
        for (int i = 0; i < meta.columns.size(); i++) {
            Object value = rs.getObject(plan.start + i);
            any |= value != null;
            values.add(value);
        }
        return any ? values : null;
    }

    private static Object instantiate(Plan plan, ResultSet rs) throws SQLException {
        Object entity = plan.meta.newInstance();
        List<EntityMeta.Column> columns = plan.meta.columns;
        for (int i = 0; i < columns.size(); i++) {
            EntityMeta.Column column = columns.get(i);
            column.set(entity, EntityMeta.read(rs, plan.start + i, column.field.getType()));
        }
        // Every to-many field starts as an empty list, so an object without children ends with an
        // empty list, not null.
        for (EntityMeta.Link link : plan.manyLinks) {
            link.set(entity, new ArrayList<>());
        }
        plan.instances.add(entity);
        return entity;
    }

    @SuppressWarnings("unchecked")
    private static void attach(Object parent, EntityMeta.Link link, Object child) {
        if (link.many()) {
            List<Object> list = (List<Object>) link.get(parent);
            if (list == null) {
                list = new ArrayList<>();
                link.set(parent, list);
            }
            list.add(child);
        } else if (link.get(parent) == null) {
            link.set(parent, child);
        }
    }

    /**
     * Loads a join for all objects of the parent plan with {@code where <there> in (<here values>)}.
     */
    private void loadSeparately(Plan parent, Join<?> join) throws SQLException {
        EntityMeta.Link link = parent.meta.link(join);
        Map<Object, List<Object>> parentsByKey = new LinkedHashMap<>();
        for (Object entity : parent.instances) {
            // Parents whose linking value is null take no part in the query and keep their empty
            // lists or unset single fields.
            Object value = normalize(link.here().get(entity));
            if (value != null) {
                parentsByKey.computeIfAbsent(value, k -> new ArrayList<>()).add(entity);
            }
        }
        Plan plan = new Plan(join, aliasOf(join), link);
        plan.start = 1;
        // Nested joins of a separately loaded join are always loaded separately as well, since its
        // rows come from a query without the fragment.
        plan.separate.addAll(join.joins);
        if (!parentsByKey.isEmpty()) {
            EntityMeta meta = plan.meta;
            StringBuilder sql = new StringBuilder("SELECT ");
            for (int i = 0; i < meta.columns.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(plan.alias).append('.').append(EntityMeta.quote(meta.columns.get(i).name));
            }
            sql.append(" FROM ").append(EntityMeta.quote(meta.table)).append(' ').append(plan.alias)
                    .append(" WHERE ").append(plan.alias).append('.').append(EntityMeta.quote(link.there().name))
                    .append(" IN (:nnmapper_keys)");
            if (join.condition != null) {
                sql.append(" AND (").append(join.condition).append(')');
            }
            // Ordering by id puts each parent's list in id order, because attach appends children
            // in row order.
            if (meta.id != null) {
                sql.append(" ORDER BY ").append(plan.alias).append('.').append(EntityMeta.quote(meta.id.name));
            }
            List<Object> keys = new ArrayList<>(parentsByKey.keySet());
            for (int from = 0; from < keys.size(); from += CHUNK) {
                List<Object> chunk = keys.subList(from, Math.min(keys.size(), from + CHUNK));
                handle.query(sql.toString(), Map.of("nnmapper_keys", chunk), (rs, rowNum) -> {
                    Object entity = instantiate(plan, rs);
                    // Each row is instantiated once and attached to every parent with that key, so
                    // such parents share the same child object.
                    for (Object owner : parentsByKey.getOrDefault(normalize(link.there().get(entity)), List.of())) {
                        attach(owner, link, entity);
                    }
                    return null;
                });
            }
        }
        for (Join<?> child : plan.separate) {
            loadSeparately(plan, child);
        }
    }

    /**
     * Integral numbers compare by value whatever their Java type.
     */
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /**
     * A relation or join as used in one select.
     */
    private static final class Plan {
        final Node<?> node;
        final EntityMeta meta;
        final String alias;
        final EntityMeta.Link link;
        final List<Plan> inline = new ArrayList<>();
        final List<Join<?>> separate = new ArrayList<>();
        /**
         * For each parent object, compared by identity, the children of this plan seen so far by
         * key; identity stops a model class's own equals from merging distinct parents.
         */
        final Map<Object, Map<Object, Object>> seen = new IdentityHashMap<>();
        final List<Object> instances = new ArrayList<>();
        final List<EntityMeta.Link> manyLinks = new ArrayList<>();
        int start;

        Plan(Node<?> node, String alias, EntityMeta.Link link) {
            this.node = node;
            this.meta = node.meta();
            this.alias = alias;
            this.link = link;
            for (Join<?> join : node.joins) {
                EntityMeta.Link joinLink = meta.link(join);
                if (joinLink.many()) {
                    manyLinks.add(joinLink);
                }
            }
        }
    }
}
