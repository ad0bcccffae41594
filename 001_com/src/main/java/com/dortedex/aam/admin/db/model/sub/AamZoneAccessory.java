/*
 * Links one zone to one accessory: zoneid and accessoryid are the stored columns, and the zone and
 * accessory objects are reached through those same columns. The id and the object are separate
 * fields, so setting one leaves the other unchanged.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_zone_accessory: binds an accessory to a zone (a volume control or a content zone).
 */
@Getter
@Setter
@ToString
public class AamZoneAccessory {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer zoneid;

    protected Integer accessoryid;

    @Assoc(fkHere = "zoneid")
    private AamZone zone;

    @Assoc(fkHere = "accessoryid")
    private AamDevAccessory accessory;
}
