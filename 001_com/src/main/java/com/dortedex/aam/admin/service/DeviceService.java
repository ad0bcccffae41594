/*
 * Declares paged, filtered device listing, plus creating, updating and deleting devices and
 * reading or setting a sink's gain.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AamDevBucketJson;
import com.dortedex.aam.admin.api.json.AamDevJson;
import com.dortedex.aam.admin.api.json.AssignedDevicesJson;
import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.GainJson;
import com.dortedex.aam.admin.apiweb.v1.controller.device.MissingItem;
import com.dortedex.aam.admin.apiweb.v1.controller.device.SpkStatusFilter;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.util.MultiValueMap;

/**
 * Devices (speakers, bridges and other endpoints) and their sinks.
 */
public interface DeviceService {

    /**
     * Paged listing filtered by a text query, a status filter, a zone flag and a missing-item
     * filter.
     */
    Page<DeviceJson> getDevices(Pageable pageable, String query, SpkStatusFilter filterStatus, boolean onlyWithoutZones, MissingItem missingItem);

    /**
     * Paged listing whose filters arrive as raw request parameters instead of typed arguments.
     */
    Page<DeviceJson> getDevices(MultiValueMap<String, String> serverRequest, Pageable pageable);

    void updateDevices(AamDevBucketJson aamDevBucketJson, List<Integer> sinkIds);

    /**
     * Single devices are addressed by MAC address, while gain is addressed by sink id.
     */
    void updateDevice(String mac, AamDevJson aamDevJson, List<Integer> sinkIds);

    void deleteDevices(AssignedDevicesJson assignedDevicesJson);

    void createDevices(AssignedDevicesJson assignedDevicesJson);

    DeviceJson getDevice(String mac);

    GainJson getGain(Integer sinkId);

    void setGain(Integer sinkId, GainJson gainJson);
}
