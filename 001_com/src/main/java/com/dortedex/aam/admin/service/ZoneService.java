/*
 * Declares the operations on zones and on the sources assigned to them: listing and reading zones
 * and their devices, creating, replacing, merge-patching, JSON-patching and deleting zones, and
 * the same life cycle for a zone's sources. It also covers listing sources across zones by
 * category and moving one into a priority group. Several methods come as overloads that differ
 * only in how results are filtered or how the target is named.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;

import javax.json.JsonMergePatch;
import javax.json.JsonPatch;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Zones and the sources assigned to them.
 */
public interface ZoneService {

    Page<ZoneJson> listZones(List<NetspkEAamZoneType> types, boolean withControlled, Pageable pageable, String query);

    Page<ZoneJson> listZones(List<NetspkEAamZoneType> types, HashMap<String, String> paramMap, Pageable pageable);

    int createZone(ZoneCreateData zone);

    /**
     * Returns nothing, so a caller learns only whether the call completes.
     */
    void getZoneSimple(int zoneId);

    ZoneJson getZone(int zoneId);

    Page<DeviceJson> listZoneDevices(Pageable pageable, int zoneId);

    Page<DeviceJson> listZoneDevices(Pageable pageable, int zoneId, boolean withControlled);

    Page<DeviceJson> listZoneDevicesRec(Pageable pageable, int zoneId);

    void updateZone(int zoneId, NetspkEAamZoneType type, ZoneJson zoneJson);

    void mergeZone(int zoneId, NetspkEAamZoneType type, JsonMergePatch mergePatch);

    void patchZone(int zoneId, NetspkEAamZoneType type, JsonPatch patch);

    void deleteZone(int zoneId);

    int findMaxChildZoneDepth(int zoneId, NetspkEAamZoneType type);

    /**
     * Besides the paging and the name query, takes a date, which is part of the listing's input.
     */
    Page<ZoneSourceJson> listZoneSources(int zoneId, Pageable pageable, String query, LocalDateTime date);

    int createZoneSource(int zoneId, ZoneSourceJson zoneSourceJson);

    void getZoneSourceSimple(int zoneId, int zoneSrcId);

    ZoneSourceJson getZoneSource(int zoneId, int zoneSrcId);

    void deleteZoneSource(int zoneId, int zoneSrcId);

    void updateZoneSource(int zoneId, int zoneSrcId, ZoneSourceJson zoneSourceJson);

    void mergeZoneSource(int zoneId, int zoneSrcId, JsonMergePatch mergePatch);

    List<ZoneSourceGlobJson> listZoneSourcesGlob(NetspkEAamSourceCategory category);

    /**
     * Takes no zone id: the zone source is named by its own id, and the category comes from the
     * caller.
     */
    void setPriorityGroup(int zoneSrcId, SourcePriorityGroup priorityGroup, NetspkEAamSourceCategory categoryEnum);

    /**
     * This overload names the assignment by zone and source ids; the next one names it by the zone
     * source id alone.
     */
    boolean zoneSourceCanBeDeleted(int zoneId, int sourceId);

    boolean zoneSourceCanBeDeleted(int propSourceId);

    ZoneJson getRootZone();
}
