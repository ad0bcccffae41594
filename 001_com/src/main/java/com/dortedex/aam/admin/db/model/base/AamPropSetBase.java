/*
 * Bean of the aam_prop_set columns with Lombok accessors. Its sources are aam_prop_set_source rows
 * that point back by propsetid.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_prop_set: an ordered set of prop sources of one prop that a scheduler plays.
 * selector is the 1-based sequence of the selected source, 0 for none. A new set is enabled (the
 * column's default): the agenda shows a playing set that is not enabled as READY.
 */
@Getter
@Setter
@ToString
public class AamPropSetBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer propid;

    /**
     * Matches aam_prop_set_source.sequence: 3 selects the source at position 3, and 0 selects
     * none.
     */
    protected Integer selector;

    /**
     * Primitive with an initializer, so a newly built object is enabled even before any value is
     * set.
     */
    protected boolean enable = true;
}
