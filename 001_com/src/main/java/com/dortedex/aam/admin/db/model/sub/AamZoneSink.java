/*
 * Extends the base zone-sink row with the zone and the device sink it links, joined on the row's
 * zoneid and sinkid.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamZoneSinkBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_zone_sink with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamZoneSink extends AamZoneSinkBase {

    @Assoc(fkHere = "zoneid")
    private AamZone aamZone;

    @Assoc(fkHere = "sinkid")
    private AamDevSink aamDevSink;
}
