/*
 * Bean of the aam_zone_sink columns with Lombok accessors. Each row puts one sink into one zone.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_zone_sink: assigns a device sink (aam_dev_sink) to a zone.
 */
@Getter
@Setter
@ToString
public class AamZoneSinkBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * A zone with several sinks has one row per sink.
     */
    protected Integer zoneid;

    protected Integer sinkid;
}
