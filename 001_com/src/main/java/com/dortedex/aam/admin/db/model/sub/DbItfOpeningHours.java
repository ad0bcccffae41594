/*
 * Holds a named opening-hours object, the object it belongs to, and its day items, loaded from
 * rows whose openinghoursid holds this id.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of db_itf_opening_hours: the opening hours of an object (type a DbitfESchedulerType code,
 * extid its id, e.g. the prop of a site or zone), one item per day.
 */
@Getter
@Setter
@ToString
public class DbItfOpeningHours {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String name;

    /**
     * Read together with extid, because this type code says what kind of object extid names.
     */
    protected Integer type;

    protected Integer extid;

    /**
     * Starts empty, so days can be added to a new opening hours object.
     */
    @Assoc(fkThere = "openinghoursid")
    private List<DbItfOpeningHoursItems> items = new ArrayList<>();
}
