/*
 * Holds a prop's aggregated mute code and parent reference, plus the per-category stats that share
 * its propid.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_prop_stat: the values of a prop as the engine aggregates them. The key is the id of
 * the aam_prop row; parenttype (a NetspkEAamPropType code) and parentid name the prop whose
 * values this one inherits.
 */
@Getter
@Setter
@ToString
public class AamPropStat {

    /**
     * Marked PASSED rather than IDENTITY, matching the class comment that this key is the aam_prop
     * row's id.
     */
    @Id(type = IdType.PASSED)
    protected Integer propid;

    protected Integer parenttype;

    protected Integer parentid;

    /**
     * A NetspkEAamDefaultBool code.
     */
    protected Integer mute;

    @Assoc(fkThere = "propid=propid")
    private List<AamPropCategoryStat> aamPropCategoryStats;
}
