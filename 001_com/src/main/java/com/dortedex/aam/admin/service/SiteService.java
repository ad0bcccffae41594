/*
 * Declares listing, reading and updating sites, and per-category volume control of a site: listing
 * its volumes, setting one and resetting one, with a recursive flag on reset.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SiteJson;
import com.dortedex.aam.admin.api.json.SiteVolumesJson;
import com.dortedex.aam.admin.api.json.VolumeJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.List;

/**
 * Sites and their volumes.
 */
public interface SiteService {

    SiteVolumesJson listVolumes(int siteId);

    void resetVolume(int siteId, NetspkEAamSourceCategory category, boolean recursive);

    void setVolume(int siteId, NetspkEAamSourceCategory category, VolumeJson volumeJson);

    List<SiteJson> getSites();

    SiteJson getSite(int siteId);

    void updateSite(int siteId, SiteJson siteJson);
}
