package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AutoUpdates;

/**
 * The auto-update state row.
 */
public interface AutoUpdateDao {
    /**
     * The state row with the lowest id, or null when there is none.
     */
    AutoUpdates getAutoUpdate();

    /**
     * Writes the state row.
     */
    void save(AutoUpdates autoUpdates);
}
