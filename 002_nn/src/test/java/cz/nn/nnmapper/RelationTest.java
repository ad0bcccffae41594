/*
 * Runs the Relation mapper against a PostgreSQL schema that is rebuilt before every test, so the
 * tables start empty and serial ids count from 1. tree builds the usual parent relation with
 * child, owner and detail joins, and parent builds an unsaved tree with labelled children. The
 * tests save trees and read them back, mix joined and separately loaded aliases, page with a sort
 * whitelist, check the exceptions for missing rows and refused writes, and run RsCommand and
 * SqlCommandUtil with named parameters.
 */
package cz.nn.nnmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;
import cz.nn.nnmapper.handle.Handle;
import cz.nn.nnmapper.pagingsorting.PostgresPageUtil;
import cz.nn.nnmapper.util.SqlCommandUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The mapper against the local PostgreSQL, on tables of its own in schema nnmapper_test.
 */
class RelationTest {

    /**
     * SimpleDriverDataSource opens a new connection on every call, with no pool; currentSchema
     * makes unqualified names such as mt_child resolve in nnmapper_test.
     */
    static final SimpleDriverDataSource DATA_SOURCE = new SimpleDriverDataSource(new org.postgresql.Driver(),
            "jdbc:postgresql://localhost:5432/aampro?currentSchema=nnmapper_test", "aam", "aam");
    static final DSConf DS = new DSConf(DATA_SOURCE);

    static class MtOwner {
        @Id Integer id;
        String name;
    }

    static class MtTag {
        @Id Integer id;
        String name;
    }

    /**
     * mt_detail.id has no sequence, so the database cannot generate it; the save test expects it
     * to receive the parent's id.
     */
    static class MtDetail {
        @Id(type = IdType.PASSED) Integer id;
        String note;
    }

    static class MtChild {
        @Id Integer id;
        Integer parentid;
        String label;
        Integer tagid;
        @Assoc(fkHere = "tagid") MtTag tag;
    }

    static class MtParent {
        @Id Integer id;
        String name;
        UUID code;
        LocalDateTime createdAt;
        Integer ownerid;
        /**
         * fkThere puts the key in the children: saving copies the parent's id into each child's
         * parentid. The list starts empty so parent can add to it.
         */
        @Assoc(fkThere = "parentid") List<MtChild> children = new ArrayList<>();
        /**
         * The owner row is saved first and its new id is copied into ownerid, as the save test
         * checks.
         */
        @Assoc(fkHere = "ownerid") MtOwner owner;
        /**
         * The parent's own id is the key here, so the detail shares it.
         */
        @Assoc(fkHere = "id") MtDetail detail;
    }

    static class MaxId {
        long maxId;
    }

    /**
     * Rebuilding the schema before each test keeps serial ids predictable: the paging test relies
     * on p1 to p5 getting ids 1 to 5.
     */
    @BeforeEach
    void createTables() throws Exception {
        try (Connection c = DATA_SOURCE.getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS nnmapper_test CASCADE; CREATE SCHEMA nnmapper_test;"
                    + "CREATE TABLE nnmapper_test.mt_owner (id serial PRIMARY KEY, name varchar(40));"
                    + "CREATE TABLE nnmapper_test.mt_tag (id serial PRIMARY KEY, name varchar(40));"
                    + "CREATE TABLE nnmapper_test.mt_parent (id serial PRIMARY KEY, name varchar(40) UNIQUE NOT NULL,"
                    + " code uuid DEFAULT gen_random_uuid(), created_at timestamp DEFAULT now(), ownerid int REFERENCES nnmapper_test.mt_owner);"
                    + "CREATE TABLE nnmapper_test.mt_detail (id int PRIMARY KEY, note varchar(40));"
                    + "CREATE TABLE nnmapper_test.mt_child (id serial PRIMARY KEY, parentid int REFERENCES nnmapper_test.mt_parent,"
                    + " label varchar(40), tagid int REFERENCES nnmapper_test.mt_tag)");
        }
    }

    @AfterAll
    static void dropTables() throws Exception {
        try (Connection c = DATA_SOURCE.getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA nnmapper_test CASCADE");
        }
    }

    /**
     * Orphan deletion is added only when asked; without it, children dropped from the list keep
     * their rows. With withNonInsertableNulls set, the save test expects the null code and
     * createdAt to come back filled from the column defaults.
     */
    static Relation<MtParent> tree(boolean deleteOrphan) {
        Join<MtChild> children = new ToMany<>(MtChild.class).withAlias("c");
        return new Relation<>(MtParent.class).withAlias("p").withNonInsertableNulls().withJoins(
                deleteOrphan ? children.withDeleteOrphan() : children,
                new ToOnePrim<>(MtOwner.class).withAlias("o"), new ToOne<>(MtDetail.class, "detail").withAlias("d"));
    }

    static MtParent parent(String name, String... labels) {
        MtParent parent = new MtParent();
        parent.name = name;
        for (String label : labels) {
            MtChild child = new MtChild();
            child.label = label;
            parent.children.add(child);
        }
        return parent;
    }

    @Test
    void saveInsertsTheTreeWritesBackIdsAndUpdatesWithOrphanDelete() {
        MtParent p = parent("alpha", "a1", "a2");
        p.owner = new MtOwner();
        p.owner.name = "Olga";
        p.detail = new MtDetail();
        p.detail.note = "first";
        tree(true).save(DS, p);

        assertNotNull(p.id);
        assertNotNull(p.code, "column default written back");
        assertNotNull(p.createdAt);
        assertEquals(p.owner.id, p.ownerid, "row pointed at is saved first");
        assertEquals(p.id, p.detail.id);
        assertEquals(p.id, p.children.get(1).parentid);
        // Loading by the written-back createdAt finds the row, so that value equals what the
        // database stored.
        assertEquals(p.id, tree(false).loadManyByFields(DS, Map.of("createdAt", p.createdAt)).get(0).id);

        p.name = "beta";
        // a1 leaves the list and a3 joins it from another unsaved parent; with orphan deletion the
        // save deletes a1's row, leaving a2 and a3.
        p.children.remove(0);
        p.children.add(parent("x", "a3").children.get(0));
        tree(true).save(DS, p);
        MtParent loaded = tree(false).loadOneById(DS, p.id);
        assertEquals("beta", loaded.name);
        assertEquals(List.of("a2", "a3"), loaded.children.stream().map(c -> c.label).toList());
        assertEquals("Olga", loaded.owner.name);
        assertEquals("first", loaded.detail.note);

        // Saving an empty list through tree(false) deletes nothing: the count stays 2, the rows of
        // a2 and a3.
        loaded.children.clear();
        tree(false).save(DS, loaded);
        assertEquals(2L, RsCommand.selectOneScalar(DS, Long.class, "select count(*) from mt_child", Map.of()));
    }

    @Test
    void selectReadsJoinedAliasesFromTheRowsAndLoadsTheOthers() {
        MtTag tag = new MtTag();
        tag.name = "red";
        new Relation<>(MtTag.class).save(DS, tag);
        MtParent p1 = parent("one", "c1", "c2");
        p1.children.forEach(c -> c.tagid = tag.id);
        p1.detail = new MtDetail();
        p1.detail.note = "d1";
        tree(false).save(DS, p1);
        tree(false).save(DS, parent("two"));

        Relation<MtParent> relation = tree(false).withJoins(
                new ToMany<>(MtChild.class).withAlias("c").withJoins(new ToOnePrim<>(MtTag.class).withAlias("t")),
                new ToOne<>(MtDetail.class, "detail").withAlias("d"));
        // children come from the SQL's rows (only c1 matches its join), the detail is loaded apart
        List<MtParent> list = relation.selectMany(DS, "left join mt_child c on c.parentid = p.id and c.label <> 'c2' "
                + "left join mt_tag t on t.id = c.tagid where p.name in (:names) order by name desc", Map.of("names", List.of("one", "two")));

        // name desc puts two first; two has no child rows, so the left join's nulls leave its list
        // empty.
        assertEquals(List.of("two", "one"), list.stream().map(p -> p.name).toList());
        assertTrue(list.get(0).children.isEmpty());
        assertNull(list.get(0).detail);
        assertEquals(List.of("c1"), list.get(1).children.stream().map(c -> c.label).toList());
        assertEquals("red", list.get(1).children.get(0).tag.name);
        assertEquals("d1", list.get(1).detail.note, "join not in the SQL is loaded by its @Assoc columns");
        // The inner join gives two rows for one (c1 and c2) and none for two, yet the count is 1:
        // selectCount counts parents, not joined rows.
        assertEquals(1, relation.selectCount(DS, new SimpleQuery("join mt_child c on c.parentid = p.id")));
    }

    @Test
    void pagesByObjectsAndSortsOnlyByAllowedColumns() {
        for (int i = 1; i <= 5; i++) {
            tree(false).save(DS, parent("p" + i, "x", "y"));
        }
        Relation<MtParent> relation = new Relation<>(MtParent.class).withJoins(new ToMany<>(MtChild.class).withAlias("c"));
        String condition = "left join mt_child c on c.parentid = _1.id where _1.name like :prefix";
        // Maps sort properties to columns; a property not listed here is ignored.
        Map<String, String> allowed = Map.of("name", "name");

        // Page 0 of size 2 by name desc gives p5 and p4; the total is 5 and each keeps both
        // children, so the limit and the count apply to parents, not to the ten joined rows.
        Page<MtParent> page = PostgresPageUtil.selectPagedResult(DS, relation,
                PageRequest.of(0, 2, Sort.by(Sort.Direction.DESC, "name")), allowed, "_1", condition, Map.of("prefix", "p%"));
        assertEquals(5, page.getTotalElements());
        assertEquals(List.of("p5", "p4"), page.getContent().stream().map(p -> p.name).toList());
        assertEquals(2, page.getContent().get(0).children.size());

        // The sort property is not in allowed and is ignored, so rows fall back to id order: page
        // 1 of size 2 holds ids 3 and 4.
        page = PostgresPageUtil.selectPagedResult(DS, relation, PageRequest.of(1, 2, Sort.by("code; drop table mt_child")),
                allowed, "_1", condition, Map.of("prefix", "p%"));
        assertEquals(List.of("p3", "p4"), page.getContent().stream().map(p -> p.name).toList(), "ignored sort: by id");
    }

    @Test
    void missingRowsAndRefusedWritesThrow() {
        Relation<MtParent> relation = tree(false);
        assertThrows(NoRecordException.class, () -> relation.loadOneById(DS, -1));
        assertTrue(relation.loadOneByIdOpt(DS, -1).isEmpty());
        assertThrows(NoRecordException.class, () -> relation.selectOne(DS, "where p.name = :n", Map.of("n", "none")));
        assertThrows(NoRecordException.class, () -> relation.deleteOneById(DS, -1));

        relation.save(DS, parent("dup"));
        // The UNIQUE name refuses the second dup; SaveException carries the driver's SQLException
        // with its state.
        SaveException e = assertThrows(SaveException.class, () -> relation.save(DS, parent("dup")));
        assertEquals("23505", e.getSqlException().getSQLState());

        // in a Spring transaction: the refused save leaves it usable, and its rollback undoes all
        TransactionTemplate tx = new TransactionTemplate(new DataSourceTransactionManager(DATA_SOURCE));
        // Inside the transaction the table holds dup, t1 and t2, hence 3; the rollback removes t1
        // and t2, leaving only dup.
        tx.executeWithoutResult(status -> {
            relation.save(DS, parent("t1"));
            assertThrows(SaveException.class, () -> relation.save(DS, parent("dup")));
            relation.save(DS, parent("t2"));
            assertEquals(3, relation.loadManyAll(DS).size());
            status.setRollbackOnly();
        });
        assertEquals(1, relation.loadManyByFields(DS, Map.of("name", "dup")).size());
        assertEquals(1, relation.loadManyAll(DS).size());
    }

    @Test
    void commandsRunNamedParameters() {
        Map<String, Object> row = RsCommand.insertAndGetDefaults(DS, "mt_owner", Map.of("name", "a"), List.of("id"));
        // Reading the sequence consumes a value one above the inserted id, so the insert of b gets
        // next + 1.
        long next = RsCommand.selectNextSequence(DS, "mt_owner_id_seq");
        assertEquals((Integer) row.get("id") + 1, next);
        RsCommand.execute(DS, "insert into mt_owner (name) values (:n)", Map.of("n", "b"));
        try (Handle handle = DS.createHandle()) {
            // :old expands into the IN list, so a and b both become c, 2 rows; deleting by a's id
            // then removes 1.
            assertEquals(2, SqlCommandUtil.updateWithNamedParams(handle, "mt_owner", "name = :n where name in (:old)",
                    Map.of("n", "c", "old", List.of("a", "b"))));
            assertEquals(1, SqlCommandUtil.deleteWithNamedParams(handle, "mt_owner", "where id = :id", Map.of("id", row.get("id"))));
        }
        // Only b's row remains, with id next + 1 and name c.
        assertEquals(next + 1, RsCommand.getOne(DS, MaxId.class, "select max(id) as max_id from mt_owner", Map.of()).get().maxId);
        assertEquals("c", RsCommand.selectMultipleVectors(DS, "select name from mt_owner", Map.of()).get(0).get("name"));
    }
}
