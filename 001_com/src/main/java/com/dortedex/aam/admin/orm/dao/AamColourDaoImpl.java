/*
 * Implements AamColourDao with one nnmapper Relation under alias acl, and passes the shared DSConf
 * into every call.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamColour;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AamColourDaoImpl implements AamColourDao {

    private final DSConf dsConf;
    private final Relation<AamColour> relation = new Relation<>(AamColour.class).withAlias("acl");

    public AamColourDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamColour getColor(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public List<AamColour> getColors() {
        // Listed by id, so repeated calls return the colours in a stable order.
        return relation.selectMany(dsConf, "order by acl.id");
    }

    @Override
    public void save(AamColour aamColour) {
        relation.save(dsConf, aamColour);
    }
}
