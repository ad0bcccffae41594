/*
 * Turns the names of fields changed in an update into a bit set of configuration tags for the
 * event log. Each object type maps to one tag enum, whose constants are matched to field names and
 * whose codes give the bit positions.
 */
package com.dortedex.aam.admin.util;

import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.persistence.enums.HasCode;
import cz.nn.netspeaker.common.gen.enums.AamEDevSourceUpdateTag;
import cz.nn.netspeaker.common.gen.enums.AamESiteUpdateTag;
import cz.nn.netspeaker.common.gen.enums.AamEZoneUpdateTag;
import cz.nn.netspeaker.common.gen.enums.DbItfESchedulerCalendarUpdateTag;
import cz.nn.netspeaker.common.gen.enums.DbItfESchedulersUpdateTag;
import cz.nn.netspeaker.common.gen.enums.SipStackECfgUpdateTag;
import cz.nn.netspeaker.common.gen.enums.SipStackEUsersUpdateTag;

import java.util.Map;
import java.util.Set;

/**
 * Helpers for the configuration event log.
 */
public class EventLoggerUtil {

    /**
     * The tag enum of each object type whose changes are tagged.
     */
    private static final Map<DbitfEUpdateType, Class<? extends Enum<?>>> TAGS = Map.of(
            DbitfEUpdateType.AAM_SITE, AamESiteUpdateTag.class,
            DbitfEUpdateType.AAM_ZONE, AamEZoneUpdateTag.class,
            DbitfEUpdateType.AAM_DEV_SOURCE, AamEDevSourceUpdateTag.class,
            DbitfEUpdateType.DB_ITF_SCHEDULERS, DbItfESchedulersUpdateTag.class,
            DbitfEUpdateType.DB_ITF_SCHEDULER_CALENDAR, DbItfESchedulerCalendarUpdateTag.class,
            DbitfEUpdateType.SIP_STACK_CFG, SipStackECfgUpdateTag.class,
            DbitfEUpdateType.SIP_STACK_USERS, SipStackEUsersUpdateTag.class);

    private EventLoggerUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Bit set of the tags that the changed fields stand for: bit n is set when a field matches the
     * tag with code n of the object type. A field matches a tag when their names are equal
     * ignoring case and underscores ("parentZoneId" and PARENT_ZONE_ID). Types without tags and
     * fields without a tag give no bits.
     */
    public static Integer prepareConfigurationTags(DbitfEUpdateType type, Set<String> dirtyFields) {
        // Starts at 0, so an untagged type or no fields give 0, never null.
        int tags = 0;
        Class<? extends Enum<?>> tagClass = TAGS.get(type);
        if (tagClass == null || dirtyFields == null) {
            return tags;
        }
        for (Enum<?> tag : tagClass.getEnumConstants()) {
            String tagName = normalize(tag.name());
            // Example: fields {"parentZoneId"} against a tag PARENT_ZONE_ID with code 3 give 1 <<
            // 3 = 8; matching tags with codes 0 and 3 give 9.
            if (dirtyFields.stream().anyMatch(field -> field != null && normalize(field).equals(tagName))) {
                // The tag enums must implement HasCode; its code is the bit position.
                tags |= 1 << ((HasCode) tag).getCode();
            }
        }
        return tags;
    }

    private static String normalize(String name) {
        // Only underscores and case are ignored; other characters such as hyphens must match
        // exactly.
        return name.replace("_", "").toLowerCase();
    }
}
