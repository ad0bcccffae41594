/*
 * Request and answer body for a source's zone assignments; because the list replaces the source's
 * zones, sending an empty list removes the source from every zone.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Content zones a source is assigned to, each with the priority group of the source there. On
 * assignment the list replaces the source's zones.
 */
@Getter
@Setter
public class SourceZoneJson {

    @Schema(description = "Zones of the source with its priority group in each")
    private List<SourceZonePriorityJson> sourceZonePriority;
}
