/*
 * Range checks for volume values received through the zone volume API.
 */
package com.dortedex.aam.admin.util;

/**
 * Allowed ranges of zone volume values, in the units of the zone volume API.
 */
public class VolumeUtils {

    private static final int MAX_OFFSET = 9600;

    private static final int MIN_GAIN = -9600;

    private VolumeUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * A gain offset lies within -9600..9600.
     */
    public static boolean volOffsetInRange(Integer offset) {
        // Both ends are inclusive: 9600 and -9600 pass, 9601 fails. A null offset throws a
        // NullPointerException when it is unboxed.
        return offset >= -MAX_OFFSET && offset <= MAX_OFFSET;
    }

    /**
     * A minimal or maximal gain lies within -9600..0.
     */
    public static boolean volLimitInRange(Integer limit) {
        // Any positive limit fails, for example 1, while 0 and -9600 pass.
        return limit >= MIN_GAIN && limit <= 0;
    }
}
