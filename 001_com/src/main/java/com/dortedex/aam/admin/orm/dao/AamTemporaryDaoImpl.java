/*
 * Stores and queries AamTemporary rows through one shared Relation without alias or joins, so
 * every where clause names bare columns.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTemporary;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AamTemporaryDaoImpl implements AamTemporaryDao {

    private final DSConf dsConf;

    private final Relation<AamTemporary> relation = new Relation<>(AamTemporary.class);

    public AamTemporaryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamTemporary aamTemporary) {
        relation.save(dsConf, aamTemporary);
    }

    @Override
    public Optional<AamTemporary> findByObjectIdAndTypes(Integer id, List<Integer> objectTypes) {
        // Map.of rejects nulls, so id and objectTypes must both be non-null; the result is an
        // Optional from selectOneOpt.
        return relation.selectOneOpt(dsConf,
                "where objectid=:objectId and objecttype in (:objectTypes)",
                Map.of(
                        "objectId", id,
                        "objectTypes", objectTypes
                )

        );
    }

    @Override
    public List<AamTemporary> getByOwnerId(Integer id) {
        // Unlike the other queries, this one passes a column-value map instead of SQL text.
        return relation.loadManyByFields(dsConf, Map.of("ownerid", id));
    }

    @Override
    public List<AamTemporary> findByTypes(List<Integer> objectTypes) {
        // Returns rows of any object type in the given list, whatever their object id or owner.
        return relation.selectMany(dsConf, "where objecttype in (:objectTypes)", Map.of("objectTypes", objectTypes));
    }
}
