/*
 * Implements bind access with two Relations over the same entity. relationInsert serves create
 * only, and the aliased relation serves update, lookup and delete. Lookups and deletes match on
 * the same three columns: type, ownertype and ownerid.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPgAnnBind;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AamPgAnnBindDaoImpl implements AamPgAnnBindDao {

    private final DSConf dsConf;

    /**
     * Used only by create, so nulls reach the table defaults on insert alone.
     */
    private final Relation<AamPgAnnBind> relationInsert = new Relation<>(AamPgAnnBind.class).withNonInsertableNulls();

    /**
     * Nulls are written on update: a null pgannid is how a bind is switched off.
     */
    private final Relation<AamPgAnnBind> relation = new Relation<>(AamPgAnnBind.class).withAlias("apab");

    public AamPgAnnBindDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void create(AamPgAnnBind aamPgAnnBind) {
        relationInsert.save(dsConf, aamPgAnnBind);
    }

    @Override
    public void update(AamPgAnnBind aamPgAnnBind) {
        relation.save(dsConf, aamPgAnnBind);
    }

    @Override
    public Optional<AamPgAnnBind> getByFields(int type, int ownerType, int ownerId) {
        // Sorting by id lets findFirst pick the lowest-id bind when duplicates exist; the other
        // rows are loaded and then dropped.
        return relation.selectMany(dsConf,
                "where apab.type = :type and apab.ownertype = :ownertype and apab.ownerid = :ownerid order by apab.id",
                Map.of("type", type, "ownertype", ownerType, "ownerid", ownerId)).stream().findFirst();
    }

    @Override
    public void deleteByFields(int type, int ownerType, int ownerId) {
        // All matching rows go, so duplicate binds for one owner and type are removed together.
        relation.deleteManyByFields(dsConf, Map.of("type", type, "ownertype", ownerType, "ownerid", ownerId));
    }
}
