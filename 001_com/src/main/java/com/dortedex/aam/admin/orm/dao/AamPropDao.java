/*
 * Declares data access for prop rows, looked up by owning object, by zone, by id or by UUID. It
 * also lists every prop, saves a prop, and resets volume for the zones of a site.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamProp;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Dao for {@link AamProp}, the property rows of sites, zones and sinks.
 */
public interface AamPropDao {
    Optional<AamProp> findByObjectIdAndObjectType(int objectId, int objectType);

    AamProp loadByObjectIdAndObjectType(int objectId, int objectType);

    AamProp loadPropByZone(Integer zoneId);

    void saveAamProp(AamProp aamProp);

    /**
     * Takes a site id and a category id.
     */
    void resetVolumeForZonesInSite(int siteId, int categoryid);

    AamProp loadPropById(int propId);

    Optional<AamProp> loadPropByUuid(UUID uuid);

    List<AamProp> getAll();
}
