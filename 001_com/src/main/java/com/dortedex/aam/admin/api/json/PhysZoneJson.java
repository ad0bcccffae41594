/*
 * Describes a physical zone: its id, its name and its parent zone, its mute, multicast and
 * sink-statistics flags, the ids of its assigned sinks and its read-only content zone ids.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Entity for showing and settings the zone parameters.
 *
 */
@Getter
@Setter
@FieldNameConstants
public class PhysZoneJson extends DirtyFieldJson {

    /**
     * This is set at construction, so every new instance reports PHYSICAL until a setter or JSON
     * input replaces it.
     */
    @Schema(description = "Type of the zone (value: PHYSICAL)")
    NetspkEAamZoneType type = NetspkEAamZoneType.PHYSICAL;

    @Schema(example = "1", description = "ID of the zone(read-only)")
    String id;
    @Schema(example = "My zone", description = "Name of the zone")
    String name;
    @Schema(description = "ID of the physical zone parent")
    String parentZoneId;
    /**
     * These three flags use Boolean, so null can stand apart from true and false.
     */
    @Schema(description = "Flag, if the zone is muted (value: true, false or null)")
    Boolean muted;
    @Schema(description = "Flag, if the zone is multicast (value: true, false or null)")
    Boolean multicast;
    @Schema(description = "Flag, if sink statistics is enabled (value: true, false or null)")
    Boolean sinkStats;
    /**
     * The ids are held as a Set of strings, so a repeated id collapses to one entry; the field is
     * null when not set.
     */
    @Schema(example = "[1, 3]", description = "IDs of sinks assigned to the zone")
    Set<String> sinkIds;
    @Schema(description = "IDs of content zones (read-only)")
    Set<String> contentZoneIds;
}
