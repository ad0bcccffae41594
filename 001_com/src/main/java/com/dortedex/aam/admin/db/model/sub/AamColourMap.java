/*
 * Row bean of aam_colour_map with Lombok accessors. The nnmapper association loads the referenced
 * colour row through colourid.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_colour_map: gives an object a colour. type is a NetspkEAamColouringType code (a
 * scheduler or a single calendar event), objectid the object's id.
 */
@Getter
@Setter
@ToString
public class AamColourMap {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer type;

    /**
     * Stored next to type and objectid; this class attaches no meaning to it.
     */
    protected Integer objecttype;

    protected Integer objectid;

    /**
     * The aam_colour row to apply.
     */
    protected Integer colourid;

    /**
     * fkHere: the colour is found through this row's own colourid.
     */
    @Assoc(fkHere = "colourid")
    private AamColour color;
}
