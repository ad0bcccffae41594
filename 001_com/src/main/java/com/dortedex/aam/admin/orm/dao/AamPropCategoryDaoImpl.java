/*
 * Implements prop category access with one Relation over the injected DSConf. save inserts or
 * updates through it, and delete removes the row by the object's id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPropCategory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamPropCategoryDaoImpl implements AamPropCategoryDao {

    private final DSConf dsConf;

    /**
     * Null fields of a new row take the table defaults.
     */
    private final Relation<AamPropCategory> relation = new Relation<>(AamPropCategory.class).withNonInsertableNulls();

    public AamPropCategoryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamPropCategory aamPropCategory) {
        relation.save(dsConf, aamPropCategory);
    }

    @Override
    public void delete(AamPropCategory aamPropCategory) {
        // Only the id of the passed object is used; its other fields are ignored.
        relation.deleteOneById(dsConf, aamPropCategory.getId());
    }
}
