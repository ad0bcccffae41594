/*
 * Bean of the db_itf_scheduler_calendar columns with Lombok accessors. Each row is one concrete
 * occurrence tied to its scheduler and to the times row it came from.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of db_itf_scheduler_calendar: one planned event of a scheduler, starting at starttime
 * and running for length minutes. timeid is the db_itf_scheduler_times row it was made from; an
 * exception is an event edited apart from its series, a deleted event one that was removed from
 * it (soft delete).
 */
@Getter
@Setter
@ToString
public class DbItfSchedulerCalendarBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer schedulerid;

    protected Integer timeid;

    /**
     * LocalDateTime carries no zone. With starttime 08:00 and length 90, the event ends at 09:30
     * local time.
     */
    protected LocalDateTime starttime;

    protected Integer length;

    protected String name;

    /**
     * Boolean, so it may be null besides true or false; deleted behaves the same way.
     */
    protected Boolean exception;

    /**
     * Soft delete: the row stays in the table, with this flag telling readers to skip it.
     */
    protected Boolean deleted;
}
