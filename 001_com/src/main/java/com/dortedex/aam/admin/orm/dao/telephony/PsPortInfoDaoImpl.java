/*
 * Saves, finds and deletes PsPortInfo rows through one Relation that uses a field-injected DSConf.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import cz.nn.admin.model.sub.PsPortInfo;
import cz.nn.common.basic.data.NeedOneUtil;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PsPortInfoDaoImpl implements PsPortInfoDao {

    @Autowired
    private DSConf dsConf;

    Relation<PsPortInfo> relation = new Relation<>(PsPortInfo.class)
            .withNonInsertableNulls();


    @Override
    public void save(PsPortInfo psPortInfo) {
        relation.save(dsConf, psPortInfo);
    }

    @Override
    public Optional<PsPortInfo> loadByVirtaddr(int virtaddr) {
        // Fetches every row whose virtaddr matches and hands the list to NeedOneUtil.getOneOpt,
        // which turns it into an Optional. What happens with several matches is decided there.
        return NeedOneUtil.getOneOpt(relation.loadManyByFields(dsConf, Map.of("virtaddr", virtaddr)), PsPortInfo.class);
    }

    @Override
    public void delete(Integer id) {
        // Removes by primary key id, not by virtaddr, so callers need the row's id first.
        relation.deleteOneById(dsConf, id);
    }
}
