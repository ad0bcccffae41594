/*
 * Returns the active-instance record by loading every DbItfActiveInstances row and handing the
 * list to NeedOneUtil.getOneOpt, which reduces it to an Optional.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfActiveInstances;
import com.dortedex.aam.admin.util.NeedOneUtil;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DbItfActiveInstancesDaoImpl implements DbItfActiveInstancesDao {


    private final DSConf dsConf;
    /**
     * Static, so one Relation is shared by every instance of this class.
     */
    private static final Relation<DbItfActiveInstances> relation = new Relation<DbItfActiveInstances>(DbItfActiveInstances.class);

    public DbItfActiveInstancesDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Optional<DbItfActiveInstances> getActiveInstance() {
        return NeedOneUtil.getOneOpt(relation.loadManyAll(dsConf), DbItfActiveInstances.class);
    }
}
