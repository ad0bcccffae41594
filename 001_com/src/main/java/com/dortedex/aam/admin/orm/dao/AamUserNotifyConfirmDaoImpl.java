/*
 * Stores a user's notification confirmation through a relation aliased aunc, the same alias the
 * pending-notification query gives its confirmation join.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUserNotifyConfirm;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamUserNotifyConfirmDaoImpl implements AamUserNotifyConfirmDao {
    private final DSConf dsConf;

    private final Relation<AamUserNotifyConfirm> relation = new Relation<>(AamUserNotifyConfirm.class).withAlias("aunc");

    public AamUserNotifyConfirmDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamUserNotifyConfirm data) {
        relation.save(dsConf, data);
    }
}
