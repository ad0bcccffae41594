/*
 * Saves and deletes call control property rows by delegating to one CctProperties Relation, run
 * against the injected data source configuration.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctProperties;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class CctPropertiesDaoImpl implements CctPropertiesDao {

    private final DSConf dsConf;

    /**
     * A properties row is often created empty; its columns then take the table defaults.
     */
    private final Relation<CctProperties> relation = new Relation<>(CctProperties.class).withNonInsertableNulls();

    public CctPropertiesDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void saveCctProperties(CctProperties cctProperties) {
        relation.save(dsConf, cctProperties);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
