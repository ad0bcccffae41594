/*
 * Call control station persistence: save a station and delete one by id.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctStations;

/**
 * Call control stations (the terminals of call control users).
 */
public interface CctStationDao {
    /**
     * Saves the station; a new one gets its generated id set.
     */
    void saveCctStation(CctStations cctStations);

    void delete(Integer id);
}
