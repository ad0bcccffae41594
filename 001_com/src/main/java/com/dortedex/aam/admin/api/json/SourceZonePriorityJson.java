/*
 * Pairs a zone ID with a source priority group for the entries of SourceJson.contentZones; the
 * zone name is marked read-only in the schema.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SourceZonePriorityJson {

    @Schema(description = "ID of the zone to assign")
    private int zoneId;

    @Schema(description = "name of the zone", accessMode = Schema.AccessMode.READ_ONLY)
    private String name;

    @Schema(description = "Priority group: HIGH, MEDIUM or LOW")
    private SourcePriorityGroup priorityGroup;

    /**
     * Builds a compact form such as {zoneId=15, name='Lobby', priorityGroup=LOW}; the name part is
     * skipped when name is null.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("{");
        stringBuilder.append("zoneId=").append(zoneId).append(", ");
        if (name != null)  {
            stringBuilder.append("name='").append(name).append("', ");
        }
        stringBuilder.append("priorityGroup=").append(priorityGroup.name());
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
