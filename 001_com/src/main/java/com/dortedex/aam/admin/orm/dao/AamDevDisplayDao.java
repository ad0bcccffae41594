/*
 * Contract for saving device displays and handling their profileuse flag in bulk.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevDisplay;

public interface AamDevDisplayDao {
    void save(AamDevDisplay aamDevDisplay);
    void disableOverrideForAll();
    long getDefaultOverriddenCount();
}
