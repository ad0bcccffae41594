/*
 * Declares the scheduler operations: creating, reading, updating and deleting schedulers and day
 * schedulers, querying and editing the events they produce, checking for overlaps and exceptions,
 * and replacing a source in a zone for a category.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.ReplaceSourceJson;
import com.dortedex.aam.admin.api.json.template.DaySchedulerJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.HasExceptionJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;
import com.dortedex.aam.admin.db.model.sub.AamTmplZoneException;

import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Schedulers and the events they create.
 */
public interface SchedulerService {

    SchedulerJson createScheduler(SchedulerJson schedulerJson);

    /**
     * This overload also receives the AamTmplZoneException list and a checkPastRequired flag; the
     * one-argument form carries neither.
     */
    SchedulerJson createScheduler(SchedulerJson schedulerJson, List<AamTmplZoneException> exceptions, boolean checkPastRequired);

    DaySchedulerJson createDayScheduler(DaySchedulerJson daySchedulerJson);

    void updateScheduler(int schedulerId, SchedulerJson schedulerJson);

    void updateDayScheduler(int schedulerId, DaySchedulerJson daySchedulerJson);

    SchedulerJson getScheduler(int schedulerId);

    DaySchedulerJson getDayScheduler(int schedulerId);

    List<DaySchedulerJson> getDaySchedulers();

    /**
     * Takes the same parameters as getEventsList but returns the events wrapped in an
     * UnpagedCollectionWrapper rather than a plain List.
     */
    UnpagedCollectionWrapper<EventJson> getEvents(Integer zoneId, Integer sourceId, LocalDateTime from, LocalDateTime to, boolean toExcluding, boolean fromExcluding, NetspkEAamSourceCategory category);

    List<EventJson> getEventsList(Integer zoneId, Integer sourceId, LocalDateTime from, LocalDateTime to, boolean toExcluding, boolean fromExcluding, NetspkEAamSourceCategory category);

    void updateEvent(int eventId, EventJson eventJson);

    /**
     * Takes a boxed Integer id, while deleteEvent takes an int.
     */
    void deleteScheduler(Integer schedulerId);

    void deleteEvent(int eventId);

    /**
     * Unlike the event queries it also takes a schedulerId and has no fromExcluding flag.
     */
    HasExceptionJson hasExceptions(Integer schedulerId, Integer zoneId, Integer sourceId, LocalDateTime from, LocalDateTime to, boolean toExcluding, NetspkEAamSourceCategory category);

    void checkTimesOverlapped(SchedulerJson schedulerJson);

    void checkOverlapInternal(SchedulerJson schedulerJson);

    void replaceSource(NetspkEAamSourceCategory category, Integer zoneId, ReplaceSourceJson replaceSourceJson);
}
