/*
 * Data access contract for colour mappings. It has separate lookups for a scheduler's mapping and
 * for an event's mapping, plus save and delete by the mapping's own id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamColourMap;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Colour assignments of schedulers (type SCHEDULER) and of single calendar events (type
 * CALENDAR); objectid holds the scheduler or the calendar id.
 */
public interface AamColourMapDao {
    /**
     * Returns an empty Optional when the scheduler has no colour mapping.
     */
    Optional<AamColourMap> getSchedulerColorMap(Integer schedulerId);

    List<AamColourMap> getSchedulerColorMaps(Collection<Integer> schedulerIds);

    /**
     * Throws NoRecordException when the event has no colour of its own.
     */
    AamColourMap getCalendarColorMap(Integer eventId);

    void save(AamColourMap aamColourMap);

    void delete(Integer id);
}
