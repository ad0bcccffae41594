/*
 * Declares listing a zone's volumes and, per source category, two kinds of update
 * (updateCurrentVolume and updateVolume) plus a reset of the current volume driven by a
 * ResetVolumeJson.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.CategoryVolumeJson;
import com.dortedex.aam.admin.api.json.ResetVolumeJson;
import com.dortedex.aam.admin.api.json.ZoneVolumesJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

/**
 * Volumes of a zone per content category.
 */
public interface ZoneVolumeService {

    ZoneVolumesJson listVolumes(int zoneId);

    void updateCurrentVolume(int zoneId, NetspkEAamSourceCategory category, CategoryVolumeJson newVolume);

    void updateVolume(int zoneId, NetspkEAamSourceCategory category, CategoryVolumeJson newVolume);

    void resetCurrentVolume(int zoneId, NetspkEAamSourceCategory category, ResetVolumeJson resetVolumeJson);
}
