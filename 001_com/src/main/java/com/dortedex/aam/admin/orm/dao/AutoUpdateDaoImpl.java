/*
 * Stores the auto-update state with one Relation aliased au. Reads fetch every row ordered by id
 * and keep the first, so with rows 4 and 9 the read returns row 4, and an empty table gives null.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AutoUpdates;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AutoUpdateDaoImpl implements AutoUpdateDao {

    private final DSConf dsConf;

    private final Relation<AutoUpdates> relation = new Relation<>(AutoUpdates.class).withAlias("au");

    public AutoUpdateDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AutoUpdates getAutoUpdate() {
        return relation.selectMany(dsConf, "order by au.id").stream().findFirst().orElse(null);
    }

    @Override
    public void save(AutoUpdates autoUpdates) {
        relation.save(dsConf, autoUpdates);
    }
}
