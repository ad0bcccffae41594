/*
 * Declares the data access contract for AamDev devices. It covers lookups by string id, MAC, UUID,
 * numeric id, SIP user or accessory id, and load variants that also fetch sinks, sources or
 * display data. It also covers bulk create, update and delete driven by MAC lists, SIP microphone
 * handling, cache invalidation and dashboard counts.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.DashboardDevicesData;
import com.dortedex.aam.admin.db.model.sub.AamDev;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface AamDevDao {

    List<AamDev> getDevices();

    List<AamDev> getDevicesAndSinks();

    List<AamDev> getDevicesAndSinksAndSources();

    /**
     * Get device with leader feature that is not shared.
     *
     * @return private leader or null if there is not such
     */
    AamDev getPrivateLeaderDevice();

    /**
     * Among the getDevice overloads, only this String variant returns an Optional; the UUID and
     * Integer variants return the device directly.
     */
    Optional<AamDev> getDevice(String deviceId);

    AamDev getDevice(UUID uuidId);

    AamDev getDeviceAndSinks(String deviceId);

    AamDev getDeviceAndSinksAndDisplay(String mac);

    Integer createDeviceWithDefaults(String mac, String name);

    void updateDevice(AamDev aamDev);

    void updateDeviceWithSinks(AamDev device, List<Integer> sinks);

    void deleteDevicesAndSinks(List<String> macs);

    /**
     * One outputGain and one list of sink ids are passed for all the given MACs together.
     */
    void updateDevicesAndSinks(List<String> macs, Integer outputGain, List<Integer> sinkIds);

    void createDevicesAndSinks(List<String> macs);

    void invalidateCache();

    List<AamDev> getSipMicDevices();

    AamDev getSipMicDevice(String mac);

    AamDev getSipMicDeviceByAccessoryId(Integer accessoryid);

    void saveSipMicDevice(AamDev sipMic);

    void deleteDevice(Integer deviceId);

    AamDev getDevice(Integer deviceId);

    Optional<AamDev> getDeviceBySipUser(Integer userid);

    /**
     * Optional-returning counterpart to getDevice(Integer).
     */
    Optional<AamDev> findById(Integer devId);

    AamDev getDeviceAndSinks(Integer deviceId);

    AamDev getDeviceAndSinksAndSources(Integer deviceId);

    List<AamDev> findSipMicDevicesByTerminalId(Integer terminalId);

    DashboardDevicesData getDashboardDevicesData();

    List<AamDev> listByIds(Set<Integer> ids);

    List<AamDev> getDevicesWithScreenStat();
}
