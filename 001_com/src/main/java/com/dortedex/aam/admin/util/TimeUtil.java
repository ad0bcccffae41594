/*
 * Reports the server's local clock together with its default time zone id in one JSON object.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.LocalDateTimeJson;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Server clock helpers.
 */
public class TimeUtil {

    private TimeUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The server's current local date and time, with the id of its time zone.
     */
    public static LocalDateTimeJson getServerTime() {
        LocalDateTimeJson result = new LocalDateTimeJson();
        result.setLocalDateTime(LocalDateTime.now());
        // Both values come from the JVM's default zone, which LocalDateTime.now() also uses, so
        // the time and the zone id match.
        result.setTimeZone(ZoneId.systemDefault().getId());
        return result;
    }
}
