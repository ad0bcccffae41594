/*
 * Offers a raw list of discovered rows and their creation alongside paged, filtered listings. The
 * paged listings take Spring Data's Pageable and return a Page.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.apiweb.v1.controller.device.MissingItem;
import com.dortedex.aam.admin.apiweb.v1.controller.device.SpkStatusFilter;
import com.dortedex.aam.admin.db.model.sub.AamDevAll;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.util.ObjectFilter;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Discovered devices merged with the enrolled ones into {@link AamDevAll} views.
 */
public interface AamDisDevDao {
    List<AamDisDev> getDevices();

    /**
     * Looks a device up by its MAC address string.
     */
    AamDevAll getDevice(String mac);

    Page<AamDevAll> getAllDevices(Pageable pageable, String query, SpkStatusFilter filterStatus, boolean onlyWithoutZones, MissingItem missingItem);

    /**
     * Filters by a prepared ObjectFilter instead of the separate query, status and missing-item
     * arguments.
     */
    Page<AamDevAll> getAllDevices(Pageable pageable, ObjectFilter filterQuery);

    AamDisDev createAamDisDev(AamDisDev aamDisDev);
}
