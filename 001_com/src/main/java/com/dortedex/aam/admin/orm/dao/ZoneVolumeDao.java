package com.dortedex.aam.admin.orm.dao;

/**
 * Volume operations over a zone tree.
 */
public interface ZoneVolumeDao {
    /**
     * Sets the volume of one category back to its default for the zone and every zone bound under
     * it, at any depth.
     */
    void resetVolumeForZonesInZone(int zoneId, int categoryid);
}
