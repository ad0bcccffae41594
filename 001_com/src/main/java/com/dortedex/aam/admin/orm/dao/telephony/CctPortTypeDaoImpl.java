/*
 * Finds and saves port types through one Relation aliased cpt, the alias that its name query uses.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctPortTypes;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class CctPortTypeDaoImpl implements CctPortTypeDao {

    private final DSConf dsConf;

    private final Relation<CctPortTypes> relation = new Relation<>(CctPortTypes.class).withAlias("cpt");

    public CctPortTypeDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Optional<CctPortTypes> findByName(String name) {
        // Ordering by id and taking the first row yields the lowest-id match among duplicate
        // names; a null name makes Map.of throw NullPointerException.
        return relation.selectMany(dsConf, "where cpt.name = :name order by cpt.id", Map.of("name", name)).stream().findFirst();
    }

    @Override
    public void save(CctPortTypes cctPortTypes) {
        relation.save(dsConf, cctPortTypes);
    }
}
