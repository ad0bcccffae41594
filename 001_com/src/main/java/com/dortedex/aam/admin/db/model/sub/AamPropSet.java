/*
 * Extends the base prop set row with its set sources, the rows whose propsetid holds this id.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPropSetBase;

import cz.nn.nnmapper.Assoc;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_prop_set with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamPropSet extends AamPropSetBase {

    @Assoc(fkThere = "propsetid")
    private List<AamPropSetSource> propSetSources;
}
