/*
 * Contract for the bind rows between zones and accessories: list the binds of one zone or of a set
 * of accessories, save a bind, or delete one by id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;

import java.util.List;

/**
 * Binds between zones and accessories.
 */
public interface AamZoneAccessoryDao {
    /**
     * Binds of the zone, each with its accessory (its host device and state loaded).
     */
    List<AamZoneAccessory> getByZone(Integer zoneId);

    /**
     * Binds of the accessories, each with its zone.
     */
    List<AamZoneAccessory> listByAccessoryIds(List<Integer> accessoryIds);

    void save(AamZoneAccessory aamZoneAccessory);

    void delete(Integer id);
}
