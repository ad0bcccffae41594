/*
 * Implements AamCategoryDao by delegating each lookup to one nnmapper Relation over AamCategory,
 * queried through the injected DSConf.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AamCategoryDaoImpl implements AamCategoryDao {

    private final DSConf dsConf;
    /**
     * One relation instance, aliased "d", is shared by all methods of this DAO.
     */
    private Relation<AamCategory> relation = new Relation<>(AamCategory.class).withAlias("d");

    public AamCategoryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamCategory getByType(int value) {
        // All rows with the given type are loaded.
        final List<AamCategory> aamCategories = relation.loadManyByFields(dsConf, Map.of("type", value));
        // A null or empty result becomes null, so callers must check for null rather than catch an
        // exception.
        if (aamCategories == null || aamCategories.isEmpty()) {
            return null;
        }
        // If several rows share the type, only the first in load order is returned.
        return aamCategories.get(0);
    }

    @Override
    public List<AamCategory> getAll() {
        return relation.loadManyAll(dsConf);
    }

    @Override
    public AamCategory getById(Long id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public Optional<AamCategory> findById(Long id) {
        // Same id lookup as getById, but the result comes wrapped in an Optional from
        // loadOneByIdOpt.
        return relation.loadOneByIdOpt(dsConf, id);
    }
}
