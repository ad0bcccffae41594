package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPropSet;

import java.util.List;
import java.util.Optional;

/**
 * DAO for {@link AamPropSet}.
 * 
 *
 */
public interface AamPropSetDao {

    /**
     * Insert or update {@link AamPropSet} with joined entity {@link AamPropSetSource}.
     *
     * @param aamPropSet {@link AamPropSet} to update.
     */
    void save(AamPropSet aamPropSet);

    /**
     * Loads one {@link AamPropSet} by its id.
     *
     * @param id Id of the prop set to load.
     * @return Loaded entity, or {@link Optional#empty()} when no entity found.
     */
    Optional<AamPropSet> getOpt(Integer id);

    /**
     * LOads one {@link AamPropSet} with all joined entities.
     *
     * @param id Id of the prop set to load.
     * @return Loaded entity.
     */
    AamPropSet get(Integer id);

    /**
     * Find property sets by device source id. Property sets are found via {@code aam_prop_set_source}.
     *
     * @param devSourceId Device source id collected.
     * @return A list of {@link AamPropSet}
     */
    List<AamPropSet> findByDevSource(Integer devSourceId);

    /**
     * Find property sets which use property sources given.
     *
     * @param propSourceIds List of the {@link AamPropSource} ids.
     * @return A list of the {@link AamPropSet} found.
     */
    List<AamPropSet> findByPropSourceIds(List<Integer> propSourceIds);

    /**
     * Find {@link AamPropSet} used by property id using join {@link AamPropSetSource}
     *
     * @param propId Property id.
     * @return Loaded {@link AamPropSet}s.
     */
    List<AamPropSet> findByPropId(Integer propId);

    /**
     * Remove link of property set source from the property set.
     *
     * @param propSourceIds List of the {@link AamPropSource} ids.
     */
    void removePropSetSources(List<Integer> propSourceIds);

    /**
     * Delete property set.
     *
     * @param id Id of the {@link AamPropSet}.
     */
    void delete(Integer id);
}
