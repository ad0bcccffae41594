/*
 * Bean of the aam_prop_set_source columns with Lombok accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_prop_set_source: one prop source of a prop set at a 1-based position.
 */
@Getter
@Setter
@ToString
public class AamPropSetSourceBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer propsetid;

    protected Integer propsourceid;

    /**
     * Same 1-based numbering as the owning set's selector. A selector of 2 picks the row whose
     * sequence is 2.
     */
    protected Integer sequence;
}
