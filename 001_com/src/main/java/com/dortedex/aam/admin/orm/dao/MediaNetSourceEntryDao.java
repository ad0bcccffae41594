/*
 * Contract for reading the entries of one net source and for deleting all entries of a source at
 * once.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;

import java.util.List;

/**
 * Entries the engine records while playing a net source (one per stream it opened).
 */
public interface MediaNetSourceEntryDao {
    /**
     * Entries of the net source, oldest first.
     */
    List<MediaNetSourceEntry> loadBySourceId(Integer sourceId);

    void deleteAllWithSourceId(Integer sourceId);
}
