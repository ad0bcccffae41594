/*
 * Loads, saves and deletes call control users through one Relation set up with
 * withNonInsertableNulls.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctUsers;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class CctUserDaoImpl implements CctUserDao {

    private final DSConf dsConf;

    private final Relation<CctUsers> relation = new Relation<>(CctUsers.class).withNonInsertableNulls();

    public CctUserDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public CctUsers loadById(Integer id) {
        // Unwraps the Optional, so a missing user comes back as null rather than as an empty
        // Optional.
        return relation.loadOneByIdOpt(dsConf, id).orElse(null);
    }

    @Override
    public void saveCctUser(CctUsers cctUsers) {
        relation.save(dsConf, cctUsers);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
