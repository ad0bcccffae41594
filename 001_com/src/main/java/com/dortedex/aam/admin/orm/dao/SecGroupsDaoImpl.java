/*
 * Finds and saves security groups through one SecGroups Relation set up with
 * withNonInsertableNulls, over the injected data source configuration. find returns the Relation's
 * Optional result as it is.
 */
package com.dortedex.aam.admin.orm.dao;

import cz.nn.common.spring.web.security.model.sub.SecGroups;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SecGroupsDaoImpl implements SecGroupsDao {

    private final DSConf dsConf;

    private final Relation<SecGroups> relation = new Relation<>(SecGroups.class).withNonInsertableNulls();

    public SecGroupsDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Optional<SecGroups> find(Integer id) {
        return relation.loadOneByIdOpt(dsConf, id);
    }

    @Override
    public void save(SecGroups secGroups) {
        relation.save(dsConf, secGroups);
    }
}
