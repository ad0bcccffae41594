/*
 * Static checks of the active Spring profiles against the profile name constants.
 */
package cz.nn.util;

import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

/**
 * Tells the kind of run from the active Spring profiles.
 */
public final class SpringEnv {

    /**
     * Profiles of the integration tests: "test" leaves the timers out, "testAll" also records the
     * database notifications.
     */
    public static final String TEST = "test";

    public static final String TEST_ALL = "testAll";

    /**
     * Profile of unit tests that run without a database.
     */
    public static final String PURE_UNIT_TEST = "pureUnitTest";

    private SpringEnv() {
    }

    public static boolean isTest(Environment environment) {
        // True when any one of the three profiles is active, so pure unit tests also count as
        // tests.
        return environment.acceptsProfiles(Profiles.of(TEST, TEST_ALL, PURE_UNIT_TEST));
    }

    public static boolean isPureUnitTest(Environment environment) {
        // True only for the database-free profile; a test or testAll run alone gives false.
        return environment.acceptsProfiles(Profiles.of(PURE_UNIT_TEST));
    }
}
