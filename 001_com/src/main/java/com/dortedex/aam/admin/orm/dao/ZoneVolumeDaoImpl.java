/*
 * Resets one category's volume to its default for a zone and all zones beneath it, in a single
 * recursive SQL update. The recursive part collects zone ids, and the update touches only props of
 * type ZONE whose object is one of them.
 */
package com.dortedex.aam.admin.orm.dao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.RsCommand;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ZoneVolumeDaoImpl implements ZoneVolumeDao {

    /**
     * The recursion follows aam_zone_bind from parent (zoneid) to child (childid). UNION drops
     * zones already reached, so a cycle of binds ends the recursion.
     */
    private static final String RESET_SQL = """
            with recursive ids (id) as (
                select cast(:zoneId as integer)
                union
                select azb.childid from aam_zone_bind azb join ids on ids.id = azb.zoneid
            )
            update aam_prop_category set volume = defvolume
            where categoryid = :categoryid
              and propid in (select ap.id from aam_prop ap join ids on ap.objectid = ids.id where ap.objecttype = :zoneType)""";

    private final DSConf dsConf;

    public ZoneVolumeDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void resetVolumeForZonesInZone(int zoneId, int categoryid) {
        // Example: zone 1 binds 2 and 2 binds 3, so ids is {1, 2, 3}, and the ZONE props of those
        // three zones get volume = defvolume for the category.
        RsCommand.execute(dsConf, RESET_SQL, Map.of("zoneId", zoneId, "categoryid", categoryid,
                "zoneType", NetspkEAamPropType.ZONE.getCode()));
    }
}
