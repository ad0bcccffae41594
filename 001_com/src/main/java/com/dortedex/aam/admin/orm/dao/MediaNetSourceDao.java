package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaNetSource;

/**
 * Net (stream URL) sources; the source's propid holds the net source id.
 */
public interface MediaNetSourceDao {
    /**
     * Throws NoRecordException when no net source has this id.
     */
    MediaNetSource getNetSource(Integer id);

    /**
     * Saves the net source; a new one gets its generated id set.
     */
    void save(MediaNetSource mediaNetSource);
}
