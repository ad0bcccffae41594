/*
 * Delegates port load, save and delete to one CctPorts Relation with no alias, over the injected
 * data source configuration. loadById returns the Relation's Optional unchanged.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctPorts;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class CctPortDaoImpl implements CctPortDao {

    private final DSConf dsConf;

    private final Relation<CctPorts> relation = new Relation<>(CctPorts.class);

    public CctPortDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Optional<CctPorts> loadById(int id) {
        return relation.loadOneByIdOpt(dsConf, id);
    }

    @Override
    public void saveCctPort(CctPorts cctPorts) {
        relation.save(dsConf, cctPorts);
    }

    @Override
    public void delete(int id) {
        relation.deleteOneById(dsConf, id);
    }
}
