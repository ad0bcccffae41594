/*
 * Plain holder of one opening time; a single row can cover several days because daymask holds one
 * bit per day.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of db_itf_opening_hours_items: the opening time of the days in daymask (DbitfESchedulerDay
 * bits): opening at timehourstart:timeminstart for length minutes.
 */
@Getter
@Setter
@ToString
public class DbItfOpeningHoursItems {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer openinghoursid;

    protected Integer daymask;

    protected Integer timehourstart;

    protected Integer timeminstart;

    /**
     * In minutes from the start time, so a start of 8:30 with length 540 ends at 17:30.
     */
    protected Integer length;

    protected Boolean active;
}
