/*
 * Saves, deletes and lists template-set-to-source link rows through one static relation with alias
 * atss and the injected data-source configuration.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTmplSetSource;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamTmplSetSourceDaoImpl implements AamTmplSetSourceDao {

    private final DSConf dsConf;

    private static final Relation<AamTmplSetSource> relation = new Relation<>(AamTmplSetSource.class).withAlias("atss");

    public AamTmplSetSourceDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamTmplSetSource aamTmplSetSource) {
        relation.save(dsConf, aamTmplSetSource);
    }

    @Override
    public void delete(long id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public List<AamTmplSetSource> getBySourceId(Integer id) {
        // Matches on the sourceid column only, so links from every template set that points at
        // this source are returned.
        return relation.loadManyByFields(dsConf, Map.of("sourceid", id));
    }
}
