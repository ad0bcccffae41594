/*
 * Declares the persistence and validation calls for device sources. It covers saving, updating,
 * deleting and loading single sources, with or without their device. It also covers paged listing
 * with either explicit filters or an ObjectFilter, unpaged listing by type, category, zone and
 * scheduler flag, and lookups by property, category, type, device or id. A further group answers
 * questions about inputs for a device type: available inputs, power options and whether an input
 * type, power setting or gain value is acceptable.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.util.ObjectFilter;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AamDevSourceDao {
    AamDevSource saveAamDevSource(AamDevSource aamDevSource);

    AamDevSource updateAamDevSource(AamDevSource aamDevSource);

    void deleteAamDevSource(int sourceId);

    AamDevSource getAamDevSource(Integer sourceId);

    AamDevSource getAamDevSourceWithDev(Integer sourceId);

    /**
     * Paged by the given Pageable. Most filters are boxed or object types and can be passed as
     * null, but includeTemporary is a primitive and always has to be given.
     */
    Page<AamDevSource> getAamDevSources(Pageable pageable, String query, List<NetspkEAamSourceType> sourceType, NetspkEAamSourceCategory category, Integer zoneId, Integer deviceZoneId, List<Integer> deviceTypeInts, Boolean isBridge, boolean includeTemporary);

    /**
     * The ObjectFilter variant of getAamDevSources, taking all filter criteria in one object.
     */
    Page<AamDevSource> getAamDevSourcesFiltered(Pageable pageInfo, ObjectFilter filter);

    /**
     * Takes collections of types and categories instead of single values, and returns a plain list
     * without paging.
     */
    List<AamDevSource> getPureSources(Collection<NetspkEAamSourceType> sourceType, Collection<NetspkEAamSourceCategory> category, Integer zoneId, Boolean hasScheduler);

    /**
     * Gives a yes or no answer, while getNumberUsedByIntercom returns a count for the same device
     * id.
     */
    boolean isUsedByIntercom(Integer devid);

    Long getNumberUsedByIntercom(Integer devid);

    List<NetspkEAamInputType> getInputs(NetspkEAamDevType devType);

    Boolean getAvailablePower(NetspkEAamInputType inputType);

    /**
     * These check methods return a boolean instead of throwing, so callers decide what to do with
     * an invalid combination.
     */
    boolean checkCorrectPowerOption(Boolean powered, NetspkEAamInputType inputType);

    boolean checkCorrectInputType(NetspkEAamDevType devType, NetspkEAamInputType inputType);

    boolean checkCorrectInputGain(Integer value, NetspkEAamDevType devType);

    List<AamDevSource> findSourceByPropId(NetspkEAamSourceType type, Integer propId);

    List<AamDevSource> findSourceByCategoryId(Integer categoryId);

    List<AamDevSource> findSourceByType(Integer type);

    List<AamDevSource> findSourceByDevId(Integer devId);

    List<AamDevSource> findSourceWithInputByDevId(Integer devId);

    List<AamDevSource> findByPropIdAndType(Integer mediaNetSourceId, NetspkEAamSourceType type);

    /**
     * Combines an id with a source type, so the result is empty if the id exists under a different
     * type.
     */
    Optional<AamDevSource> findByIdAndType(Integer id, NetspkEAamSourceType type);

    List<AamDevSource> listByIds(Set<Integer> ids);

    Optional<AamDevSource> findById(Integer id);
}
