/*
 * Stores user login history records through one mapper relation and the injected data-source
 * configuration.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUserLoginHistory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamUserLoginHistoryDaoImpl implements AamUserLoginHistoryDao {
    private final DSConf dsConf;

    /**
     * No alias is set because no query text here refers to one.
     */
    private final Relation<AamUserLoginHistory> relation = new Relation<>(AamUserLoginHistory.class).withNonInsertableNulls();

    public AamUserLoginHistoryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamUserLoginHistory aamUserLoginHistory) {
        relation.save(dsConf, aamUserLoginHistory);
    }
}
