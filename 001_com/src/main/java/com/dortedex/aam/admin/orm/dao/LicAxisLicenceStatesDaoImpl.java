/*
 * Reads the licence-state row that belongs to an active instance and caches the result under one
 * fixed key in a Spring cache. evict removes that entry, so the next getCurrent call queries the
 * database again. Both methods use the same cache name and key, so a maintainer changing one must
 * change the other.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class LicAxisLicenceStatesDaoImpl implements LicAxisLicenceStatesDao {

    public static final String CACHE_NAME = "licAxisLicenceStatesCache";
    /**
     * A SpEL expression: the single quotes make it a literal string, so every getCurrent call
     * shares one cache entry.
     */
    public static final String CACHE_KEY = "'licAxisLicenceStatesKey'";

    private final DSConf dsConf;
    /**
     * The alias lals is what the join clause in getCurrent refers to.
     */
    Relation<LicAxisLicenceStates> relation = new Relation<>(LicAxisLicenceStates.class)
            .withAlias("lals")
            .withNonInsertableNulls()
            .withNonUpdatableNulls();
    private final CacheManager cacheManager;

    @Override
    @Cacheable(value = CACHE_NAME, key = CACHE_KEY)
    public Optional<LicAxisLicenceStates> getCurrent() {
        // The inner join keeps only a state whose nodeid matches a row in db_itf_active_instances.
        // The result is an empty Optional when no such row exists.
        return relation.selectOneOpt(dsConf, " join db_itf_active_instances diai on diai.id = lals.nodeid where diai.id is not null ", Map.of());
    }

    @Override
    @CacheEvict(value = CACHE_NAME, key = CACHE_KEY)
    public void evict() {
        Cache cache = cacheManager.getCache(CACHE_NAME);
        if (cache != null) {
            cache.evict(CACHE_KEY);
        }
    }
}
