/*
 * Declares reading, listing, updating, deleting and identifying device accessories by their
 * integer id.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AccessoryJson;
import com.dortedex.aam.admin.apiweb.v1.controller.accessories.AccessoryUpdateData;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;

import java.util.List;

/**
 * Accessories attached to devices (volume knobs, key pads).
 */
public interface AccessoryService {

    AccessoryJson getOne(int accessoryId);

    /**
     * Takes an array of accessory types and a nullable Boolean assigned flag as list filters.
     */
    List<AccessoryJson> getAccessories(NetspkEAamAccessoryType[] types, Boolean assigned);

    void delete(Integer accessoryId);

    AccessoryJson update(Integer accessoryId, AccessoryUpdateData data);

    void identifyAccessory(Integer accessoryId, Integer duration);
}
