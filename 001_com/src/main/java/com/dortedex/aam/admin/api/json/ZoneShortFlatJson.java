/*
 * Plain data holder that Jackson fills and writes through the Lombok getters and setters. Its
 * three fields are the base that ZoneShortJson extends, and they feed its generated equals and
 * hashCode.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A zone named by id, name and type, with nothing nested. Equality covers all three fields, so
 * lists of zones compare by content.
 */
@Getter
@Setter
@EqualsAndHashCode
public class ZoneShortFlatJson {

    /**
     * Boxed, so an absent id stays null rather than 0.
     */
    @Schema(example = "3", description = "ID of zone")
    private Integer id;

    @Schema(example = "Hall", description = "Name of zone")
    private String name;

    @Schema(example = "PHYSICAL", description = "Type of zone")
    private NetspkEAamZoneType type;
}
