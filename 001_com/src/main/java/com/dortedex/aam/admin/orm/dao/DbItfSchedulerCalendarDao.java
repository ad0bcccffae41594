/*
 * Declares queries and writes for scheduler calendar events. Reads include selection within a time
 * window by source, zone or scheduler ids, exception and overlap checks, the nearest upcoming
 * event, and a search for similar calendars. Writes are create, update and delete by id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface DbItfSchedulerCalendarDao {

    List<DbItfSchedulerCalendar> selectEvents(Integer sourceId, Integer zoneId, LocalDateTime from, LocalDateTime to,
                                              boolean toExcluding, boolean fromExcluding, NetspkEAamSourceCategory category, Integer limit);

    List<DbItfSchedulerCalendar> selectEvents(LocalDateTime from, LocalDateTime to);

    List<DbItfSchedulerCalendar> selectEvents(List<Integer> schedulerIds, LocalDateTime startTime, LocalDateTime endTime);

    List<DbItfSchedulerCalendar> selectEventsByScheduler(Integer schedulerId, LocalDateTime startTime, LocalDateTime endTime);

    /**
     * Returns a boxed Boolean, so a caller that unboxes it directly gets a NullPointerException if
     * an implementation returns null.
     */
    Boolean hasExceptions(Integer schedulerId, Integer zoneId, Integer sourceId, LocalDateTime from, LocalDateTime to, boolean toExcluding, NetspkEAamSourceCategory category);

    void update(DbItfSchedulerCalendar data);

    /**
     * Returns the event directly, while findById below wraps it in an Optional; the contract does
     * not fix what getById does when no row exists.
     */
    DbItfSchedulerCalendar getById(int calendarId);

    List<DbItfSchedulerCalendar> getByTimeId(int timeId);

    List<DbItfSchedulerCalendar> getBySchedulerId(Integer schedulerId);

    /**
     * The filterDeleted flag is the only difference from the single-id getBySchedulerId, apart
     * from taking a list.
     */
    List<DbItfSchedulerCalendar> getBySchedulerIds(List<Integer> schedulerIds, boolean filterDeleted);

    List<DbItfSchedulerCalendar> getSimilarCalendars(DbItfSchedulerCalendar event, Integer colourId);

    void delete(int id);

    void create(DbItfSchedulerCalendar cal);

    DbItfSchedulerCalendar selectNearestUpcomingEvent(Integer schedulerId, LocalDateTime now);

    List<DbItfSchedulerCalendar> selectEventsBySourceAndSched(List<Integer> sourceIds, List<Integer> schedulerIds);

    Optional<DbItfSchedulerCalendar> findById(Integer schedulerCalId);

    List<DbItfSchedulerCalendar> listByIds(Set<Integer> schedulerCalIds);

    boolean isOverlapped(Integer calendarId, Integer zoneId, Integer srcId, LocalDateTime startTime, LocalDateTime endTime);
}
