/*
 * Declares data access for prop category rows: save a row, or delete one by its id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPropCategory;

/**
 * Per-category settings (volume, mute, text) of a prop.
 */
public interface AamPropCategoryDao {
    void save(AamPropCategory aamPropCategory);

    void delete(AamPropCategory aamPropCategory);
}
