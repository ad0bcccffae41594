/*
 * Entry of the zone paths in DeviceShortJson and ZoneBriefJson. Lombok equality compares id, name
 * and type, so equal entries collapse in a set.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * One zone of a zone path.
 */
@Getter
@Setter
@EqualsAndHashCode
public class PathElementJson {

    @Schema(example = "1", description = "ID of zone")
    private Integer id;

    @Schema(example = "Building A", description = "Name of zone")
    private String name;

    @Schema(example = "PHYSICAL", description = "Type of zone")
    private NetspkEAamZoneType type;
}
