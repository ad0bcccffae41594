/*
 * Implements maintenance command access through one nnmapper Relation over AamMaintenance, with
 * every call passing the injected DSConf. The bean holds only these two final fields, so it keeps
 * no per-call state.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamMaintenance;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AamMaintenanceDaoImpl implements AamMaintenanceDao {

    private final DSConf dsConf;

    /**
     * Fields a command does not set are left to the table defaults.
     */
    private final Relation<AamMaintenance> relation = new Relation<>(AamMaintenance.class).withAlias("am")
            .withNonInsertableNulls();

    public AamMaintenanceDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void create(AamMaintenance aamMaintenance) {
        relation.save(dsConf, aamMaintenance);
    }

    @Override
    public AamMaintenance getById(Integer id) {
        // A missing id gives null, not an empty Optional, as the interface states.
        return relation.loadOneByIdOpt(dsConf, id).orElse(null);
    }

    @Override
    public List<AamMaintenance> getAll() {
        // The alias am in the ORDER BY must match the alias given to the relation; rows come back
        // by ascending id.
        return relation.selectMany(dsConf, "order by am.id");
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
