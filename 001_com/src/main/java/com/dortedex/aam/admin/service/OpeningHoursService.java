/*
 * Declares reading and writing OpeningHoursJson for the whole site and for a zone id; only a
 * zone's opening hours can be deleted.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.site.OpeningHoursJson;

/**
 * Opening hours of the site and of zones.
 */
public interface OpeningHoursService {

    void updateOpeningHoursForSite(OpeningHoursJson openingHoursJson);

    void updateOpeningHoursForZone(int zoneId, OpeningHoursJson openingHoursJson);

    OpeningHoursJson getOpeningHoursForSite();

    OpeningHoursJson getOpeningHoursForZone(int zoneId);

    /**
     * Takes a boxed Integer zone id, unlike the int of the other zone methods.
     */
    void deleteOpeningHoursForZone(Integer zoneId);
}
