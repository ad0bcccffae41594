/*
 * Implements the source input DAO with two Relations over the same table. They differ only in how
 * they write nulls: one serves inserts and the other partial updates.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSourceInput;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamDevSourceInputDaoImpl implements AamDevSourceInputDao {

    private final DSConf dsConf;

    /**
     * Null fields are left out of the INSERT, so the table defaults apply to them.
     */
    private final Relation<AamDevSourceInput> relationInsert = new Relation<>(AamDevSourceInput.class).withNonInsertableNulls();

    /**
     * Null fields are left out of the UPDATE, so saving through this Relation keeps their stored
     * values.
     */
    private final Relation<AamDevSourceInput> relationUpdate = new Relation<>(AamDevSourceInput.class).withNonUpdatableNulls();

    public AamDevSourceInputDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamDevSourceInput aamDevSourceInput) {
        relationInsert.save(dsConf, aamDevSourceInput);
    }

    @Override
    public void update(AamDevSourceInput aamDevSourceInput) {
        relationUpdate.save(dsConf, aamDevSourceInput);
    }

    @Override
    public AamDevSourceInput getAamDevSourceInput(Integer id) {
        // Either Relation could serve this read, since both map the same class without alias or
        // joins.
        return relationInsert.loadOneById(dsConf, id);
    }
}
