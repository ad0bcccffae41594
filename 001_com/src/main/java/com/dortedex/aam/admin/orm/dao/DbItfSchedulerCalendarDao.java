package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Calendar entries of schedulers, selected by scheduler, zone, time window or source.
 */
public interface DbItfSchedulerCalendarDao {

    /**
     * The Integer filters and limitPerDay are boxed, unlike the boolean flags.
     */
    List<DbItfSchedulerCalendar> selectEvents(Integer schedulerId, Integer zoneId, LocalDateTime startTime, LocalDateTime endTime,
                                              boolean returnPrev, boolean returnNext, NetspkEAamSourceCategory category, Integer limitPerDay);

    List<DbItfSchedulerCalendar> selectEvents(LocalDateTime from, LocalDateTime to);

    List<DbItfSchedulerCalendar> selectEvents(List<Integer> schedulerIds, LocalDateTime startTime, LocalDateTime endTime);

    List<DbItfSchedulerCalendar> selectEventsByScheduler(Integer schedulerId, LocalDateTime startTime, LocalDateTime endTime);

    /**
     * Returns a boxed Boolean rather than a primitive.
     */
    Boolean hasExceptions(Integer schedulerId, Integer zoneId, Integer scheduleExecsPerDay, LocalDateTime startTime, LocalDateTime endTime, boolean isInsert, NetspkEAamSourceCategory category);

    void update(DbItfSchedulerCalendar data);

    DbItfSchedulerCalendar getById(int calendarId);

    List<DbItfSchedulerCalendar> getByTimeId(int timeId);

    List<DbItfSchedulerCalendar> getBySchedulerId(Integer schedulerId);

    /**
     * filterDeleted is offered only on the list-of-ids form.
     */
    List<DbItfSchedulerCalendar> getBySchedulerIds(List<Integer> schedulerIds, boolean filterDeleted);

    /**
     * Looks up entries similar to cal, using oldExecId alongside it.
     */
    List<DbItfSchedulerCalendar> getSimilarCalendars(DbItfSchedulerCalendar cal, Integer oldExecId);

    void delete(int id);

    void create(DbItfSchedulerCalendar cal);

    DbItfSchedulerCalendar selectNearestUpcomingEvent(Integer schedulerId, LocalDateTime now);

    List<DbItfSchedulerCalendar> selectEventsBySourceAndSched(List<Integer> sourceIds, List<Integer> schedulerIds);

    Optional<DbItfSchedulerCalendar> findById(Integer schedulerCalId);

    List<DbItfSchedulerCalendar> listByIds(Set<Integer> schedulerCalIds);

    /**
     * Checks the given window against a source, zone and scheduler combination.
     */
    boolean isOverlapped(Integer sourceId, Integer zoneId, Integer schedulerId, LocalDateTime startsAt, LocalDateTime endsAt);
}
