/*
 * Flat JSON view of a link between a zone and a source, with ids, names, zone type and priority
 * next to the nested source details, all described for OpenAPI through Swagger annotations.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.With;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, an all-arguments constructor,
 * a builder, and withX methods that return a copy with one field changed.
 */
@Data
@Builder
@AllArgsConstructor
@With
public class ZoneSourceGlobJson {
    @Schema(description = "ID of the zone source", example = "1")
    int id;

    @Schema(description = "ID of the source", example = "1")
    int sourceId;

    @Schema(description = "Name of the source", example = "My awesome source")
    String sourceName;

    @Schema(description = "ID of the content (or API content) zone", example = "1")
    int contentZoneId;

    @Schema(description = "Type of zone", example = "CONTENT")
    NetspkEAamZoneType zoneType;

    @Schema(description = "Name of the content zone", example = "My awesome destination")
    String zoneName;

    @Schema(description = "Priority group. Possible values: HIGH, MEDIUM, LOW", example = "HIGH")
    SourcePriorityGroup priorityGroup;

    @Schema(description = "ID of the preceding zone source with lower priority", example = "4")
    Integer precedingId;

    @Schema(description = "Returns true when for such zone-source a scheduler exists", example = "true")
    Boolean hasScheduler;

    @Schema(description = "Returns true when for such zone-source a sip mic function exists", example = "true")
    Boolean hasControlFunc;

    @Schema(description = "Details of the source identified by the sourceId")
    SourceJson source;
}
