/*
 * Bean of the aam_zone_bind columns with Lombok accessors. Each row is one parent-to-child edge
 * between zones.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_zone_bind: links a parent zone (zoneid) to a child zone (childid).
 */
@Getter
@Setter
@ToString
public class AamZoneBindBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * The parent zone; one parent can appear in many rows.
     */
    protected Integer zoneid;

    protected Integer childid;
}
