/*
 * Saves and deletes text-source records by passing each call, with the injected data-source
 * configuration, to one static mapper relation. It offers no reads.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTextSource;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamTextSourceDaoImpl implements AamTextSourceDao {

    private final DSConf dsConf;

    private static final Relation<AamTextSource> RELATION = new Relation<>(AamTextSource.class).withAlias("ats");

    /**
     * Spring supplies the data-source configuration through this constructor, and each relation
     * call uses it.
     */
    public AamTextSourceDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamTextSource aamTextSource) {
        RELATION.save(dsConf, aamTextSource);
    }

    @Override
    public void delete(Long id) {
        RELATION.deleteOneById(dsConf, id);
    }
}
