/*
 * Data access contract for colour rows: lookup by id, a full listing and saving.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamColour;

import java.util.List;

/**
 * The colours schedulers and calendar events are painted with.
 */
public interface AamColourDao {
    /**
     * Throws NoRecordException when no colour has this id.
     */
    AamColour getColor(Integer id);

    List<AamColour> getColors();

    void save(AamColour aamColour);
}
