/*
 * Access to the global settings row, with a read, a save and an explicit cache reset.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamGlobalProp;

/**
 * The single global prop row, cached until invalidateCache.
 */
public interface AamGlobalPropDao {
    AamGlobalProp getAamGlobalProp();

    void saveAamGlobalProp(AamGlobalProp aamGlobalProp);

    void invalidateCache();
}
