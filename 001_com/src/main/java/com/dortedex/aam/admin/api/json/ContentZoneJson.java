/*
 * Admin API payload describing a content zone: its type, read-only ID, name, tri-state enabled
 * flag and the physical zones it groups.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants
@Getter
@Setter
public class ContentZoneJson extends DirtyFieldJson {
    @Schema(example = "CONTENT", description = "Type of the zone")
    NetspkEAamZoneType type = NetspkEAamZoneType.CONTENT;

    @Schema(example = "1", description = "ID of the zone(read-only)")
    String id;

    @Schema(example = "My zone", description = "Name of the zone")
    String name;

    @Schema(example = "true", description = "Flag, if the zone is enabled. Possible values: true, false, null")
    Boolean enabled;

    @Schema(example = "[3,4,7]", description = "IDs of the assigned physical zones")
    Set<String> physicalZoneIds;
}
