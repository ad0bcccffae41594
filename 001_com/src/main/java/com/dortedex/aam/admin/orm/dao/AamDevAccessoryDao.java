package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;

import java.util.List;

/**
 * Accessories of devices, loaded with their host device, state and zone binds (each with its zone).
 */
public interface AamDevAccessoryDao {
    /**
     * Throws NoRecordException when no accessory has this id.
     */
    AamDevAccessory findById(Integer id);

    /**
     * The device's accessory with the lowest id. Throws NoRecordException when the device has none.
     */
    AamDevAccessory findByDevId(Integer devId);

    /**
     * Accessories of the given types (all types when none are given). assigned true keeps only
     * accessories bound to a zone, false only unbound ones, null both.
     */
    List<AamDevAccessory> findAllByTypesAndAssigned(NetspkEAamAccessoryType[] types, Boolean assigned);

    /**
     * Saves the accessory row and, when its zone bind list is set, makes the stored binds equal
     * that list.
     */
    void save(AamDevAccessory aamDevAccessory);

    /**
     * Deletes the accessory together with its zone binds, controls and state.
     */
    void deleteById(Integer id);
}
