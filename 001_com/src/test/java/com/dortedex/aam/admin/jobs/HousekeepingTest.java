/*
 * Tests the housekeeping timers and loggers against the running server. One test waits for a
 * signed-in token to appear in the introspector's cache, then for the timer to empty that cache.
 * The others call the user and group deletion checks and the performance loggers directly. They
 * assert that these fail or skip without changing the user and group counts and without throwing.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.dortedex.aam.admin.ServerTestBase;
import com.dortedex.aam.admin.config.oauth2.CustomOpaqueTokenIntrospector;
import com.dortedex.aam.admin.logging.DiskPerformanceLogger;
import com.dortedex.aam.admin.logging.DiskSpaceLogger;
import com.dortedex.aam.admin.logging.NetworkPerformanceLogger;
import com.dortedex.aam.admin.logging.ProcessPerformanceLogger;
import com.dortedex.aam.admin.service.usermanagement.GroupsServiceImpl;
import com.dortedex.aam.admin.service.usermanagement.UsersServiceImpl;

import cz.nn.common.spring.web.error.AxisErrorException;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The housekeeping timers. The token cache is emptied every 10 s; the user and group
 * deletion checks and the performance loggers need Windows (PowerShell, the local accounts), so
 * here they give up without touching any data or stopping the server.
 */
class HousekeepingTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private UsersServiceImpl usersService;

    @Autowired
    private GroupsServiceImpl groupsService;

    @Autowired
    private DiskSpaceLogger diskSpaceLogger;

    @Autowired
    private DiskPerformanceLogger diskPerformanceLogger;

    @Autowired
    private NetworkPerformanceLogger networkPerformanceLogger;

    @Autowired
    private ProcessPerformanceLogger processPerformanceLogger;

    @Test
    void tokenCacheIsEmptiedByTheTimer() {
        Client admin = admin();
        // The access-token cookie holds the value used as the cache key.
        String token = admin.cookie("access-token");
        Cache tokens = cacheManager.getCache(CustomOpaqueTokenIntrospector.CACHE_NAME);
        // A successful request causes the token to be introspected and cached; the loop repeats
        // the request until the entry shows up.
        await().atMost(Duration.ofSeconds(15)).until(() -> admin.get("/webapi/v1/sites").status() == 200 && tokens.get(token) != null);
        // The 12 s limit is longer than the 10 s emptying period, so at least one run of the timer
        // falls inside it.
        await().atMost(Duration.ofSeconds(12)).until(() -> tokens.get(token) == null);
    }

    @Test
    void deletionChecksGiveUpWithoutDeleting() {
        // Both counts are joined into one string such as "3/2", so one comparison covers users and
        // groups together.
        String counts = "select (select count(*) from aam_user) || '/' || (select count(*) from aam_group)";
        String before = jdbc.queryForObject(counts, String.class);
        // The user check must fail with this exact message rather than go on with empty data.
        assertThatThrownBy(usersService::removeDeleted).isInstanceOf(AxisErrorException.class)
                .hasMessage("Failed to get the data from the operating system");
        assertThatThrownBy(groupsService::removeDeleted).isInstanceOf(AxisErrorException.class);
        // The counts must be unchanged, so neither failed check deleted a user or group.
        assertThat(jdbc.queryForObject(counts, String.class)).isEqualTo(before);
    }

    @Test
    void performanceLoggersSkipWithoutPowerShell() {
        // All four loggers run in one block, so an exception from any one of them fails the test.
        assertThatCode(() -> {
            diskSpaceLogger.fireDiskPerformanceLogging();
            diskPerformanceLogger.fireDiskPerformanceLogging();
            networkPerformanceLogger.fireNetworkPerformanceLogging();
            processPerformanceLogger.firePerformanceLogging();
        }).doesNotThrowAnyException();
    }
}
