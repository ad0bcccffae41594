/*
 * Extends the base set-source row with the prop source it names, joined on the row's propsourceid,
 * so callers reach the source's settings in one step.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPropSetSourceBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_prop_set_source with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamPropSetSource extends AamPropSetSourceBase {

    @Assoc(fkHere = "propsourceid")
    private AamPropSource aamPropSource;
}
