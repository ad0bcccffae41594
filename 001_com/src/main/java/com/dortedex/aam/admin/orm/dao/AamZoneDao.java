/*
 * Declares the persistence contract for zones, split between lookups that return ZoneJson views
 * and ones that return AamZone entities. It covers paged device listings, zone search by name
 * prefix with a matching count, creation under a site, updates and deletes. Tree queries include
 * child and parent depth, sub-id sets and the root zone. Several lookups come in pairs, one
 * returning Optional and one returning the entity directly, as with getAamZoneOpt and getAamZone.
 * The contract does not say how the direct form reports a missing row.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.db.model.sub.AamZone;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AamZoneDao {

    Optional<ZoneJson> findIfExists(int zoneId);

    Optional<ZoneJson> findById(int zoneId);

    Optional<AamZone> findAamZoneById(int zoneId);

    Page<DeviceJson> findDevices(Pageable pageable, int zoneId);

    Page<DeviceJson> findDevices(Pageable pageable, int zoneId, boolean withControlled);

    Page<DeviceJson> findDevicesRec(Pageable pageable, int zoneId);

    /**
     * Same search as the overload below without the rec flag; both take the type list, a Pageable
     * and the prefix.
     */
    List<ZoneJson> findZonesWithNamePrefix(List<NetspkEAamZoneType> zoneTypes, Pageable pageable, String prefix);

    List<ZoneJson> findZonesWithNamePrefix(List<NetspkEAamZoneType> zoneTypes, boolean rec, Pageable pageable, String prefix);

    int create(int siteId, ZoneCreateData zone);

    Optional<NetspkEAamZoneType> findByIdAndReturnType(int zoneId);

    boolean existsByIdAndType(int zoneId, NetspkEAamZoneType type);

    void deletePhysicalRecursive(int id);

    void deleteZone(int id);

    /**
     * Takes the same type list and prefix as findZonesWithNamePrefix but no Pageable, so it counts
     * across the whole filtered set rather than one page.
     */
    int countZonesWithNamePrefix(List<NetspkEAamZoneType> zoneTypes, String prefix);

    void update(int id, ZoneJson zone);

    boolean checkZoneOfTypeExists(Integer zoneId, NetspkEAamZoneType zoneType);

    /**
     * The parent id is boxed, so the signature admits a null parent, unlike the primitive zone id.
     */
    boolean checkZoneParentNotInSuccessors(int zoneId, Integer parentId);

    List<AamZone> getSinkZones(Integer sinkId);

    void save(AamZone zone);

    void saveUnderParent(AamZone aamZone, int parentZone);

    Set<Integer> getAllSubids(int zoneId, NetspkEAamZoneType type);

    AamZone getAamZone(int zoneId);

    Optional<AamZone> getAamZoneOpt(int zoneId);

    AamZone getAamZone(int id, NetspkEAamZoneType type);

    AamZone getAamZoneWithChildren(int zoneId);

    AamZone getAamZoneWithChildrenByClientId(String clientId);

    List<AamZone> getPureContentZones(Integer sourceId);

    int getMaxChildDepth(int rootZoneId);

    int getMaxParentDepth(int rootZoneId);

    List<AamZone> getAll();

    List<AamZone> getZones(List<NetspkEAamZoneType> zoneTypes);

    AamZone getRootZone();

    LocalDateTime getZoneStarted(int id);

    List<AamZone> listByIds(Set<Integer> ids);;

    /**
     * The includeTemporary flag is the only parameter here that the other type-based lookups lack.
     */
    Optional<AamZone> findByIdAndType(int id, NetspkEAamZoneType type, boolean includeTemporary);

    List<AamZone> listByType(NetspkEAamZoneType type);
}
