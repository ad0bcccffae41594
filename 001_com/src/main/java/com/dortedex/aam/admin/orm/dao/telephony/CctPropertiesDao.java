/*
 * Call control property persistence: save a row and delete one by id.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctProperties;

/**
 * Call control property rows of ports, port types, users and stations.
 */
public interface CctPropertiesDao {
    /**
     * Saves the row; a new one gets its generated id set.
     */
    void saveCctProperties(CctProperties cctProperties);

    void delete(Integer id);
}
