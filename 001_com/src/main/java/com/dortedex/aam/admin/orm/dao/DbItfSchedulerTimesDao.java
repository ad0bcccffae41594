/*
 * Contract for a scheduler's play time rows: load them by scheduler id, save one, or delete all
 * rows of a scheduler.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerTimes;

import java.util.List;

/**
 * Play times of a scheduler: specific times, times relative to the opening hours, or all day.
 */
public interface DbItfSchedulerTimesDao {
    List<DbItfSchedulerTimes> loadBySchedId(Integer schedulerId);

    void save(DbItfSchedulerTimes dbItfSchedulerTimes);

    void deleteBySchedulerId(Integer schedulerId);
}
