/*
 * Bean of the aam_prop_source columns with Lombok accessors. It joins a prop (propid) to a source
 * (sourceid) and stores that pairing's own volume, priority and on/mute settings.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_prop_source: a source (aam_dev_source) assigned to the prop of a zone or sink,
 * with its priority there. enable and mute hold NetspkEAamDefaultBool codes.
 */
@Getter
@Setter
@ToString
public class AamPropSourceBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected UUID uuid;

    protected Integer propid;

    /**
     * aam_dev_source row being assigned.
     */
    protected Integer sourceid;

    protected Integer volume;

    protected Integer priority;

    /**
     * Integer, not Boolean, and the same goes for mute. This class has no enum accessor, so
     * callers work with the raw code.
     */
    protected Integer enable;

    protected Integer mute;
}
