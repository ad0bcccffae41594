/*
 * Saves and deletes stations through one CctStations Relation set up with withNonInsertableNulls,
 * over the injected data source configuration.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctStations;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class CctStationDaoImpl implements CctStationDao {

    private final DSConf dsConf;

    private final Relation<CctStations> relation = new Relation<>(CctStations.class).withNonInsertableNulls();

    public CctStationDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void saveCctStation(CctStations cctStations) {
        relation.save(dsConf, cctStations);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
