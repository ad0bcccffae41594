/*
 * Builds SQL from the model's metadata and the configured join tree, and runs it on a handle
 * opened for each call. Reads go through Loader, which groups joined rows into objects.
 * selectCount and selectPage count and cut by distinct ids, so joined rows do not distort totals
 * or page sizes. save walks the join tree recursively inside one atomically call and writes rows
 * in the order their linking columns need. Read failures become Spring exceptions; write failures
 * are wrapped in SaveException.
 */
package cz.nn.nnmapper;

import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;
import cz.nn.nnmapper.handle.Handle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.support.SQLStateSQLExceptionTranslator;

/**
 * Reads and writes objects of a model class in its table (see {@link EntityMeta} for the naming
 * rules), together with the associations named by its {@link Join}s. The table's alias is the one
 * given by {@link #withAlias(String)}, else {@code _1}. The select methods take the SQL that follows
 * {@code select ... from <table> <alias>}: joins, where, order by. The {@code with...} methods change
 * this relation and return it; a relation keeps no state of a call, so one instance can be shared.
 */
public class Relation<T> extends Node<T> {

    /**
     * Loader's generated join aliases start at _2, so they never collide with this default.
     */
    static final String DEFAULT_ALIAS = "_1";
    private static final String ID_PARAM = "nnmapper_id";

    public Relation(Class<T> type) {
        super(type);
    }

    public Relation<T> withAlias(String alias) {
        this.alias = alias;
        return this;
    }

    /**
     * Sets the associations that selects fill and saves write.
     */
    public Relation<T> withJoins(Join<?>... joins) {
        this.joins = List.of(joins);
        return this;
    }

    /**
     * An insert leaves out the columns whose fields are null, so the table's defaults apply.
     */
    public Relation<T> withNonInsertableNulls() {
        this.nonInsertableNulls = true;
        return this;
    }

    /**
     * An update leaves the columns whose fields are null as they are.
     */
    public Relation<T> withNonUpdatableNulls() {
        this.nonUpdatableNulls = true;
        return this;
    }

    /**
     * An insert leaves out these fields' columns.
     */
    public Relation<T> withNonInsertableFields(String... fields) {
        // The names are Java field names, matched against each column's field; Set.of rejects
        // duplicate names with IllegalArgumentException.
        this.nonInsertableFields = Set.of(fields);
        return this;
    }

    /**
     * @throws NoRecordException when no row has this id
     */
    public T loadOneById(DSConf dsConf, Object id) {
        return loadOneByIdOpt(dsConf, id).orElseThrow(() -> new NoRecordException(
                "No " + meta().table + " with " + meta().requireId().name + "=" + id));
    }

    public Optional<T> loadOneByIdOpt(DSConf dsConf, Object id) {
        // Qualified with the alias because joined tables may have the same column name; the
        // fragment joins nothing, so all joins of this relation are loaded separately here.
        String where = "WHERE " + aliasOf(this) + "." + EntityMeta.quote(meta().requireId().name) + " = :" + ID_PARAM;
        return first(selectMany(dsConf, where, Map.of(ID_PARAM, id)));
    }

    public List<T> loadMany(DSConf dsConf, SimpleQuery query) {
        return selectMany(dsConf, query);
    }

    public List<T> loadMany(DSConf dsConf, String sql) {
        return selectMany(dsConf, sql, Map.of());
    }

    public List<T> loadMany(DSConf dsConf, String sql, Map<String, ?> params) {
        return selectMany(dsConf, sql, params);
    }

    /**
     * The objects whose columns equal all the given values (a null value matches null); the keys are
     * field or column names.
     */
    public List<T> loadManyByFields(DSConf dsConf, Map<String, ?> fields) {
        Map<String, Object> params = new HashMap<>();
        // E.g. {name: Ann, note: null} gives WHERE _1.<name column> = :nnmapper_p0 AND _1.<note
        // column> IS NULL ORDER BY _1.<id column>; an empty map selects every row.
        return selectMany(dsConf, where(aliasOf(this) + ".", fields, params) + orderById(), params);
    }

    public List<T> loadManyAll(DSConf dsConf) {
        return selectMany(dsConf, orderById(), Map.of());
    }

    /**
     * @throws NoRecordException when nothing matches; of several matches the first is returned
     */
    public T selectOne(DSConf dsConf, String sql, Map<String, ?> params) {
        return selectOneOpt(dsConf, sql, params).orElseThrow(() -> new NoRecordException(
                "No " + meta().table + " matches: " + sql));
    }

    /**
     * Returns the first object in the fragment's order; several joined rows of one object count as
     * one.
     */
    public Optional<T> selectOneOpt(DSConf dsConf, String sql, Map<String, ?> params) {
        return first(selectMany(dsConf, sql, params));
    }

    public List<T> selectMany(DSConf dsConf, String sql) {
        return selectMany(dsConf, sql, Map.of());
    }

    public List<T> selectMany(DSConf dsConf, SimpleQuery query) {
        return selectMany(dsConf, query.getSql(), query.getParams());
    }

    public List<T> selectMany(DSConf dsConf, AppendableQuery query) {
        return selectMany(dsConf, query.getSql(), query.getParams());
    }

    public List<T> selectMany(DSConf dsConf, String sql, Map<String, ?> params) {
        // The handle stays open for the main query and all separate join queries, and closes when
        // the loader returns.
        try (Handle handle = dsConf.createHandle()) {
            return new Loader(handle).select(this, EntityMeta.quote(meta().table), sql, params);
        } catch (SQLException e) {
            throw readFailure(sql, e);
        }
    }

    /**
     * Counts the distinct objects (ids) that the query selects.
     */
    public long selectCount(DSConf dsConf, SimpleQuery query) {
        EntityMeta meta = meta();
        // Counting distinct ids stops joins that repeat a row from inflating the count; for a
        // class without an id, rows are counted.
        String what = meta.id == null ? "*" : "DISTINCT " + aliasOf(this) + "." + EntityMeta.quote(meta.id.name);
        String sql = "SELECT count(" + what + ") FROM " + EntityMeta.quote(meta.table) + " " + aliasOf(this) + " " + query.getSql();
        try (Handle handle = dsConf.createHandle()) {
            // A count query always returns exactly one row.
            return handle.query(sql, query.getParams(), (rs, n) -> rs.getLong(1)).getFirst();
        } catch (SQLException e) {
            throw readFailure(sql, e);
        }
    }

    /**
     * One page of the objects that the condition selects, cut by objects (not by joined rows) and
     * ordered by the sort, whose properties are SQL expressions on the relation's alias, then by id.
     * The page carries the given pageable.
     */
    public Page<T> selectPage(DSConf dsConf, Pageable pageable, Sort sqlSort, String condition, Map<String, ?> params) {
        EntityMeta meta = meta();
        String alias = aliasOf(this);
        // The total is counted with its own handle, before and apart from the page query.
        long total = selectCount(dsConf, new SimpleQuery(condition, params));
        List<String> selected = new ArrayList<>();
        List<String> ordering = new ArrayList<>();
        for (Sort.Order order : sqlSort) {
            // SELECT DISTINCT only accepts order by expressions that appear in its select list, so
            // each sort expression is selected beside the id.
            selected.add(order.getProperty());
            ordering.add(order.getProperty() + (order.isAscending() ? " ASC" : " DESC"));
        }
        String idColumn = alias + "." + EntityMeta.quote(meta.requireId().name);
        // The id comes last as a tiebreaker, so rows with equal sort values keep a stable order
        // across pages.
        ordering.add(idColumn);
        String orderBy = " ORDER BY " + String.join(", ", ordering);
        if (pageable.isUnpaged()) {
            // Unpaged, every object is loaded at once, ordered by the sort followed after the
            // caller's condition.
            return new PageImpl<>(selectMany(dsConf, condition + orderBy, params), pageable, total);
        }
        selected.addFirst(idColumn);
        // LIMIT and OFFSET apply to distinct ids, so a page holds pageSize objects however many
        // joined rows each one has; e.g. page 2 of size 20 skips 40 ids.
        String idsSql = "SELECT DISTINCT " + String.join(", ", selected) + " FROM " + EntityMeta.quote(meta.table) + " "
                + alias + " " + condition + orderBy + " LIMIT :nnmapper_limit OFFSET :nnmapper_offset";
        // The copies leave the caller's params map unmodified.
        Map<String, Object> idsParams = new HashMap<>(params);
        idsParams.put("nnmapper_limit", pageable.getPageSize());
        idsParams.put("nnmapper_offset", pageable.getOffset());
        try (Handle handle = dsConf.createHandle()) {
            List<Object> ids = handle.query(idsSql, idsParams, (rs, n) -> rs.getObject(1));
            if (ids.isEmpty()) {
                return new PageImpl<>(List.of(), pageable, total);
            }
            Map<String, Object> pageParams = new HashMap<>(params);
            pageParams.put("nnmapper_ids", ids);
            // The subquery narrows the root table to the page's ids; the caller's condition is
            // applied again over it, so its joins still fill associations inline.
            String pageSource = "(SELECT * FROM " + EntityMeta.quote(meta.table) + " WHERE "
                    + EntityMeta.quote(meta.id.name) + " IN (:nnmapper_ids))";
            List<T> content = new ArrayList<>(new Loader(handle).select(this, pageSource, condition, pageParams));
            Map<String, Integer> position = new HashMap<>();
            ids.forEach(id -> position.put(String.valueOf(id), position.size()));
            // The page query adds no order by, so content is put back in the order of the ids
            // query; ids compare as strings, so an Integer and a Long of the same value match.
            content.sort(Comparator.comparing(entity -> position.get(String.valueOf(meta.id.get(entity)))));
            return new PageImpl<>(content, pageable, total);
        } catch (SQLException e) {
            throw readFailure(idsSql, e);
        }
    }

    /**
     * Inserts the object, or updates its row when its id is set and the row exists, then writes the
     * row's values (generated id, defaults) back into it. The joined objects are saved with it: those
     * it points at first, those pointing at it after it, with their join columns set; a
     * {@link Join#withDeleteOrphan()} list also deletes the rows it no longer holds.
     *
     * @throws SaveException when the database refuses a write
     */
    public void save(DSConf dsConf, T entity) {
        try (Handle handle = dsConf.createHandle()) {
            // All writes for the object and its joins run in one atomically call on one handle.
            handle.atomically(() -> {
                save(handle, this, entity);
                return null;
            });
        } catch (SQLException e) {
            throw new SaveException("Cannot save " + meta().table, e);
        }
    }

    public void delete(DSConf dsConf, T entity) {
        // Deletes by the object's id alone; rows of joined tables are not touched by this
        // statement.
        deleteOneById(dsConf, meta().requireId().get(entity));
    }

    /**
     * @throws NoRecordException when no row has this id
     */
    public void deleteOneById(DSConf dsConf, Object id) {
        String sql = "DELETE FROM " + EntityMeta.quote(meta().table) + " WHERE " + EntityMeta.quote(meta().requireId().name)
                + " = :" + ID_PARAM;
        if (write(dsConf, sql, Map.of(ID_PARAM, id)) == 0) {
            throw new NoRecordException("No " + meta().table + " with " + meta().id.name + "=" + id);
        }
    }

    /**
     * Deletes the rows whose columns equal all the given values; no values delete every row.
     */
    public void deleteManyByFields(DSConf dsConf, Map<String, ?> fields) {
        Map<String, Object> params = new HashMap<>();
        // No alias prefix, since the DELETE names the table without one.
        write(dsConf, "DELETE FROM " + EntityMeta.quote(meta().table) + " " + where("", fields, params), params);
    }

    private int write(DSConf dsConf, String sql, Map<String, ?> params) {
        try (Handle handle = dsConf.createHandle()) {
            return handle.atomically(() -> handle.update(sql, params));
        } catch (SQLException e) {
            throw new SaveException("Cannot run " + sql, e);
        }
    }

    /**
     * Parameter numbers come from params.size(), so IS NULL conditions use up no number; keys are
     * resolved to columns through columnOfKey.
     */
    private String where(String prefix, Map<String, ?> fields, Map<String, Object> params) {
        List<String> conditions = new ArrayList<>();
        for (Map.Entry<String, ?> field : fields.entrySet()) {
            String column = prefix + EntityMeta.quote(meta().columnOfKey(field.getKey()));
            if (field.getValue() == null) {
                conditions.add(column + " IS NULL");
            } else {
                String param = "nnmapper_p" + params.size();
                conditions.add(column + " = :" + param);
                params.put(param, field.getValue());
            }
        }
        return conditions.isEmpty() ? "" : "WHERE " + String.join(" AND ", conditions);
    }

    private String orderById() {
        // The leading space lets it follow a where clause directly; it is empty when the class has
        // no id.
        return meta().id == null ? "" : " ORDER BY " + aliasOf(this) + "." + EntityMeta.quote(meta().id.name);
    }

    private static <T> Optional<T> first(List<T> list) {
        return list.isEmpty() ? Optional.empty() : Optional.of(list.getFirst());
    }

    static String aliasOf(Node<?> node) {
        return node.alias != null ? node.alias : DEFAULT_ALIAS;
    }

    static DataAccessException readFailure(String sql, SQLException e) {
        // The SQLState-based translator returns null for a state it does not know, so
        // UncategorizedSQLException covers that case.
        DataAccessException translated = new SQLStateSQLExceptionTranslator().translate("nnmapper", sql, e);
        return translated != null ? translated : new UncategorizedSQLException("nnmapper", sql, e);
    }

    /**
     * Three passes over the joins in declaration order. First, to-one children that the object
     * points at are saved, so their key can be copied into its column. Then the object itself is
     * written. Last, children that point at it receive its key and are saved.
     */
    private static void save(Handle handle, Node<?> node, Object entity) throws SQLException {
        EntityMeta meta = node.meta();
        Map<Join<?>, EntityMeta.Link> links = new LinkedHashMap<>();
        for (Join<?> join : node.joins) {
            links.put(join, meta.link(join));
        }
        for (Map.Entry<Join<?>, EntityMeta.Link> entry : links.entrySet()) {
            EntityMeta.Link link = entry.getValue();
            // Lists and links whose parentFirst() is true are skipped in this pass; they need the
            // object's key, which may only exist after upsert.
            Object child = link.many() || link.parentFirst() ? null : link.get(entity);
            if (child != null) {
                save(handle, entry.getKey(), child);
                // Copies the child's key, which may have just been generated, into the object's
                // linking field before the object is written.
                link.here().set(entity, link.there().get(child));
            }
        }
        upsert(handle, node, meta, entity);
        for (Map.Entry<Join<?>, EntityMeta.Link> entry : links.entrySet()) {
            Join<?> join = entry.getKey();
            EntityMeta.Link link = entry.getValue();
            // Read after upsert, so a value written back by the insert, such as a generated id, is
            // the one the children receive.
            Object key = link.here().get(entity);
            if (link.many()) {
                List<?> children = (List<?>) link.get(entity);
                if (children == null) {
                    // A null list is left alone: its children are neither saved nor deleted as
                    // orphans.
                    continue;
                }
                List<Object> ids = new ArrayList<>();
                for (Object child : children) {
                    if (link.parentFirst()) {
                        link.there().set(child, key);
                    }
                    save(handle, join, child);
                    if (join.deleteOrphan) {
                        // Ids are read after save, so newly inserted children count as kept.
                        ids.add(join.meta().requireId().get(child));
                    }
                }
                if (join.deleteOrphan) {
                    // With an empty list, keptIds is empty and every row linked to the key is
                    // deleted.
                    deleteOrphans(handle, join, link, key, ids);
                }
            } else if (link.parentFirst() && link.get(entity) != null) {
                Object child = link.get(entity);
                link.there().set(child, key);
                save(handle, join, child);
            }
        }
    }

    private static void deleteOrphans(Handle handle, Join<?> join, EntityMeta.Link link, Object key, List<Object> keptIds)
            throws SQLException {
        EntityMeta meta = join.meta();
        // The statement alias is the join's own, or t when it has none; Join.condition is appended
        // unchanged beside it.
        String alias = join.alias != null ? join.alias : "t";
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(EntityMeta.quote(meta.table)).append(' ').append(alias)
                .append(" WHERE ").append(alias).append('.').append(EntityMeta.quote(link.there().name)).append(" = :nnmapper_key");
        if (join.condition != null) {
            sql.append(" AND (").append(join.condition).append(')');
        }
        Map<String, Object> params = new HashMap<>();
        params.put("nnmapper_key", key);
        if (!keptIds.isEmpty()) {
            // Without kept ids the NOT IN is left out, since an empty IN list is not valid SQL;
            // all rows linked to the key are then deleted.
            sql.append(" AND ").append(alias).append('.').append(EntityMeta.quote(meta.id.name)).append(" NOT IN (:nnmapper_kept)");
            params.put("nnmapper_kept", keptIds);
        }
        handle.update(sql.toString(), params);
    }

    /**
     * Updates the row when the id is set and the row exists, else inserts it; the returned row is
     * written back into the object.
     */
    private static void upsert(Handle handle, Node<?> node, EntityMeta meta, Object entity) throws SQLException {
        String table = EntityMeta.quote(meta.table);
        Object id = meta.id == null ? null : meta.id.get(entity);
        if (id != null) {
            Map<String, Object> params = new HashMap<>();
            List<String> assignments = new ArrayList<>();
            for (EntityMeta.Column column : meta.columns) {
                Object value = column.get(entity);
                // Under nonUpdatableNulls a null field leaves its column unchanged; the id column
                // is only matched, never assigned.
                if (column != meta.id && (value != null || !node.nonUpdatableNulls)) {
                    // Numbers stay contiguous because ID_PARAM is added only after the loop.
                    String param = "nnmapper_p" + params.size();
                    assignments.add(EntityMeta.quote(column.name) + " = :" + param);
                    params.put(param, value);
                }
            }
            params.put(ID_PARAM, id);
            String where = " WHERE " + EntityMeta.quote(meta.id.name) + " = :" + ID_PARAM + " RETURNING *";
            // With nothing to set, assigning the id to itself changes nothing, yet RETURNING still
            // confirms that the row exists and refreshes the object.
            String sql = assignments.isEmpty()
                    ? "UPDATE " + table + " SET " + EntityMeta.quote(meta.id.name) + " = " + EntityMeta.quote(meta.id.name) + where
                    : "UPDATE " + table + " SET " + String.join(", ", assignments) + where;
            // No returned row means no row has this id, so control falls through to an insert that
            // includes the given id.
            if (!handle.query(sql, params, (rs, n) -> writeBack(meta, entity, rs)).isEmpty()) {
                return;
            }
        }
        Map<String, Object> params = new HashMap<>();
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (EntityMeta.Column column : meta.columns) {
            Object value = column.get(entity);
            // The id column is left out only when it is null, so the database generates it; other
            // columns are left out when listed in nonInsertableFields, or when null under
            // nonInsertableNulls.
            boolean left = column == meta.id ? value == null
                    : node.nonInsertableFields.contains(column.field.getName()) || value == null && node.nonInsertableNulls;
            if (!left) {
                String param = "nnmapper_p" + params.size();
                columns.add(EntityMeta.quote(column.name));
                values.add(":" + param);
                params.put(param, value);
            }
        }
        // When every column is left out, DEFAULT VALUES still inserts a row of defaults.
        String sql = columns.isEmpty()
                ? "INSERT INTO " + table + " DEFAULT VALUES RETURNING *"
                : "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", values) + ") RETURNING *";
        // RETURNING * lets meta.fill write defaults and generated values back into the object.
        handle.query(sql, params, (rs, n) -> writeBack(meta, entity, rs));
    }

    private static Object writeBack(EntityMeta meta, Object entity, java.sql.ResultSet rs) throws SQLException {
        meta.fill(entity, rs);
        return entity;
    }
}
