/*
 * Declares the generation of content: devices by count, name or type, streams and zones by count,
 * a combined run from parameters, and removal of what was generated.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.InitParamsJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;

/**
 * Fills the database with generated devices, sources and zones.
 */
public interface InitializerService {

    void initialize(InitParamsJson initParamsJson);

    void initializeDevices(int count);

    void initializeDevice(String name);

    void initializeDeviceByType(NetspkEAamDevType type, String name);

    void delete();

    void initializeStreams(int count);

    void initializeZones(int count);
}
