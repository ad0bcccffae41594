/*
 * Plain holder of one time window of a scheduler; which fields apply depends on the start and end
 * type codes.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of db_itf_scheduler_times: a daily time window of a scheduler, either a specific start
 * (timehourstart:timeminstart) with a length in minutes, or offsets relative to the opening hours
 * (timeschedstarttype and timeschedendtype are DbitfESchedulerTimeSched codes).
 */
@Getter
@Setter
@ToString
public class DbItfSchedulerTimes {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer schedulerid;

    protected Integer timehourstart;

    protected Integer timeminstart;

    /**
     * In minutes from the start, so 22:00 with length 120 ends at 24:00, which is the next
     * midnight.
     */
    protected Integer length;

    protected Integer timeschedstarttype;

    protected Integer timeschedendtype;

    protected Integer relativestartoffset;

    protected Integer relativeendoffset;
}
