/*
 * Extends the base calendar event row with its scheduler, joined on schedulerid, and with an
 * optional colour map whose objectid holds this event's id. The colour field is null until it is
 * set.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.DbItfSchedulerCalendarBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of db_itf_scheduler_calendar with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class DbItfSchedulerCalendar extends DbItfSchedulerCalendarBase {

    @Assoc(fkHere = "schedulerid")
    private DbItfSchedulers scheduler;

    /**
     * The event's own colour (aam_colour_map of type CALENDAR, objectid = this id), if it has one.
     */
    @Assoc(fkThere = "objectid")
    private AamColourMap colourMap;
}
