/*
 * Declares creating, reading, updating and deleting volume controls by id, plus resetting volume
 * to default for one control id or through an overload that takes no id.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.VolumeControlJson;

import java.util.List;

/**
 * Volume controls: zones of type VOLUME that adjust the volume of other zones and devices.
 */
public interface VolumeControlService {

    Integer create(VolumeControlJson data);

    VolumeControlJson getOne(Integer id);

    List<VolumeControlJson> getAll();

    void delete(int volumeControlId);

    VolumeControlJson update(VolumeControlJson volumeControl, int volumeControlId);

    void resetVolumeToDefault(int volumeControlId);

    void resetVolumeToDefault();
}
