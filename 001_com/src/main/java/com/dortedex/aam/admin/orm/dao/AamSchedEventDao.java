/*
 * Contract to save a scheduler event and to fetch it by its scheduler's id, which is also the
 * event's id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;

/**
 * Scheduler events; an event shares its id with its scheduler.
 */
public interface AamSchedEventDao {
    void save(AamSchedEvent aamSchedEvent);

    /**
     * Null when no event has this id.
     */
    AamSchedEvent get(Integer schedulerId);
}
