package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamZoneBindBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_zone_bind with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamZoneBind extends AamZoneBindBase {

    /**
     * The parent zone; a query may join the child zone here instead (on childid), the columns
     * come from its own join text.
     */
    @Assoc(fkHere = "zoneid")
    private AamZone aamZone;
}
