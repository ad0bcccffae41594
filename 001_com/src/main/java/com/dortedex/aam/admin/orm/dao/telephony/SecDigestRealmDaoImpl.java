/*
 * Reads, saves and deletes SecDigestRealms rows through one Relation with the injected DSConf.
 * Name lookups collect matching rows and reduce them with NeedOneUtil, while the id lookup goes
 * straight to the key.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import cz.nn.admin.model.sub.SecDigestRealms;
import cz.nn.common.basic.data.NeedOneUtil;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecDigestRealmDaoImpl implements SecDigestRealmDao {

    @Autowired
    private DSConf dsConf;

    Relation<SecDigestRealms> relation = new Relation<>(SecDigestRealms.class)
            .withNonInsertableNulls();

    @Override
    public Optional<SecDigestRealms> findRealmByName(String realm) {
        // Matches the realm column exactly against the given name. NeedOneUtil.getOneOpt reduces
        // the matching rows to an Optional.
        return NeedOneUtil.getOneOpt(relation.loadManyByFields(dsConf, Map.of("realm", realm)), SecDigestRealms.class);
    }

    @Override
    public void saveRealm(SecDigestRealms secDigestRealms) {
        relation.save(dsConf, secDigestRealms);
    }

    @Override
    public SecDigestRealms load(int id) {
        // The parameter is named id here but realmid in the interface; both are the realm key
        // passed to loadOneById.
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public void delete(Integer realmid) {
        relation.deleteOneById(dsConf, realmid);
    }

}
