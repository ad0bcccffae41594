/*
 * Keeps the volume values of one category under one prop, with the category itself reached through
 * this row's categoryid.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_prop_category_stat: the aggregated volume values of one source category of a prop.
 * Volumes are in thousandths of a dB; Integer.MIN_VALUE and Integer.MAX_VALUE mean no limit.
 */
@Getter
@Setter
@ToString
public class AamPropCategoryStat {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer propid;

    protected Integer categoryid;

    /**
     * In thousandths of a dB, so -6000 stands for -6 dB.
     */
    protected Integer volume;

    /**
     * The no-limit marker Integer.MIN_VALUE sits at the edge of int, so subtracting from it wraps
     * around to a large positive value.
     */
    protected Integer minvolume;

    protected Integer maxvolume;

    /**
     * A NetspkEAamDefaultBool code.
     */
    protected Integer mute;

    @Assoc(fkHere = "categoryid")
    private AamCategory aamCategory;
}
