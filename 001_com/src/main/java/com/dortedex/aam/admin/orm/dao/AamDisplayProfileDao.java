/*
 * Declares saving a display profile and loading the global one.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDisplayProfile;

public interface AamDisplayProfileDao {
    void saveIgnoreNulls(AamDisplayProfile aamDisplayProfile);

    AamDisplayProfile loadGlobalDisplayProfile();
}
