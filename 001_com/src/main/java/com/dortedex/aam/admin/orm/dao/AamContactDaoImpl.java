/*
 * Implements AamContactDao with a single Relation under alias acn over the shared DSConf.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamContact;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamContactType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamContactDaoImpl implements AamContactDao {

    private final DSConf dsConf;
    private final Relation<AamContact> relation = new Relation<>(AamContact.class).withAlias("acn");

    public AamContactDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<AamContact> getContacts() {
        // Ordered by id, so "the first contact of a type" is the oldest one.
        return relation.selectMany(dsConf, "order by acn.id");
    }

    @Override
    public void deleteByType(NetspkEAamContactType type) {
        // Removes every row of the type at once, matching on the enum's stored code rather than
        // its name. Saving one contact of that type afterwards therefore leaves exactly one.
        relation.deleteManyByFields(dsConf, Map.of("type", type.getCode()));
    }

    @Override
    public void save(AamContact aamContact) {
        // No check for an existing contact of the same type happens here.
        relation.save(dsConf, aamContact);
    }
}
