/*
 * Implements item access with two Relations over AamPgAnnItem. relationInsert keeps nulls out of
 * new rows. The aliased relation serves update and both queries, whose SQL names columns through
 * apai.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPgAnnItem;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamPgAnnItemDaoImpl implements AamPgAnnItemDao {

    private final DSConf dsConf;

    private final Relation<AamPgAnnItem> relationInsert = new Relation<>(AamPgAnnItem.class).withNonInsertableNulls();

    private final Relation<AamPgAnnItem> relation = new Relation<>(AamPgAnnItem.class).withAlias("apai");

    public AamPgAnnItemDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void create(AamPgAnnItem aamPgAnnItem) {
        relationInsert.save(dsConf, aamPgAnnItem);
    }

    @Override
    public void update(AamPgAnnItem aamPgAnnItem) {
        relation.save(dsConf, aamPgAnnItem);
    }

    @Override
    public List<AamPgAnnItem> getAll() {
        return relation.selectMany(dsConf, "order by apai.id");
    }

    @Override
    public List<AamPgAnnItem> getByAnnId(Integer annId) {
        // Sequence gives the playback order, and id breaks ties between items with the same
        // sequence, so the order is stable.
        return relation.selectMany(dsConf, "where apai.pgannid = :pgannid order by apai.sequence, apai.id",
                Map.of("pgannid", annId));
    }
}
