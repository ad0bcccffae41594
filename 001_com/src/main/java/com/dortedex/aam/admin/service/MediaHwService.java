/*
 * Declares listing media hardware endpoints, and adding or removing an endpoint's link to a zone,
 * both addressed by id.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.MediaHwJson;

import java.util.List;

/**
 * Media hardware endpoints (sound cards and the like of the server nodes).
 */
public interface MediaHwService {

    /**
     * Returns all endpoints in one list, without paging.
     */
    List<MediaHwJson> getMediaHws();

    /**
     * Puts the monitor sinks of the endpoint into the zone.
     */
    void assignToZone(Integer zoneId, Integer hwId);

    /**
     * Takes the monitor sinks of the endpoint out of the zone.
     */
    void unassignFromZone(Integer zoneId, Integer hwId);
}
