/*
 * Turns on Spring caching backed by in-memory concurrent maps, one for each name listed in
 * CACHE_NAMES.
 */
package com.dortedex.aam.admin.config;

import lombok.RequiredArgsConstructor;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
@RequiredArgsConstructor
public class CacheConfig {
    protected static final String[] CACHE_NAMES = {
            "TOKENS",
            "IAM_CLIENT_CACHE",
            "licAxisLicenceStatesCache"
    };

    @Bean
    public CacheManager cacheConfiguration() {
        // Passing the names fixes the cache set at startup, so other names are not created on
        // demand, and ConcurrentMap caches never expire entries.
        return new ConcurrentMapCacheManager(CACHE_NAMES);
    }
}
