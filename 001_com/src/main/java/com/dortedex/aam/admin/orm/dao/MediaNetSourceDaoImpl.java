/*
 * Implements net source storage on one unaliased Relation over the shared DSConf; it only loads by
 * id and saves, so no hand-written clause needs an alias.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaNetSource;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class MediaNetSourceDaoImpl implements MediaNetSourceDao {

    private final DSConf dsConf;

    private final Relation<MediaNetSource> relation = new Relation<>(MediaNetSource.class).withNonInsertableNulls();

    public MediaNetSourceDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public MediaNetSource getNetSource(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public void save(MediaNetSource mediaNetSource) {
        relation.save(dsConf, mediaNetSource);
    }
}
