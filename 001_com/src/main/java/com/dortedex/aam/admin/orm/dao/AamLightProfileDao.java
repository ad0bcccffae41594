/*
 * Declares the one save operation for light profile records.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLightProfile;

/**
 * Dao for {@link AamLightProfile}.
 *
 */
public interface AamLightProfileDao {

    void save(AamLightProfile aamLightProfile);

}
