/*
 * Data access contract for accessory controls. Controls can be queried from the accessory side or
 * from the target side, and each side has a bulk delete.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;

import java.util.List;
import java.util.Optional;

/**
 * Functions (controls) of accessories. A control points at its target by targettype and targetid:
 * a device source or a prop source (zone and source pair).
 */
public interface AamDevAccessoryControlDao {
    void save(AamDevAccessoryControl aamDevAccessoryControl);

    void delete(Integer id);

    /**
     * Returns an empty Optional when the accessory has no control with this id.
     */
    Optional<AamDevAccessoryControl> loadByAccessoryIdAndControlId(int accessoryId, int controlId);

    List<AamDevAccessoryControl> loadByAccessoryId(Integer accessoryId);

    /**
     * Controls that trigger the prop source binding this source to this zone.
     */
    List<AamDevAccessoryControl> loadByZoneAndSource(Integer zoneId, Integer sourceId);

    /**
     * Controls that trigger this prop source.
     */
    List<AamDevAccessoryControl> loadByPropSourceId(Integer propSourceId);

    void deleteByAccessoryId(Integer accessoryId);

    /**
     * targetType is the raw code, so the caller chooses between device-source and prop-source
     * targets.
     */
    void deleteByTarget(int targetType, Integer targetId);
}
