/*
 * A tree of volume settings: each entry's parentVolumes holds further entries of the same type, so
 * the structure nests by recursion. The builder and all-args constructor let code assemble it, and
 * the no-args constructor and setters let Jackson read it back.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Volumes of a zone, or of the site, per source category. The zone's own entry lists its
 * ancestors in parentVolumes, nearest first and ending with the site; the ancestors' entries
 * carry no parentVolumes of their own.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ZoneVolumesJson {

    @Schema(example = "3", description = "ID of zone (of site for the site entry)")
    private Integer zoneId;

    @Schema(example = "Hall", description = "Name of zone (of site for the site entry)")
    private String zoneName;

    @Schema(example = "FALSE", description = "Mute of the zone itself, possible values: DEFAULT, FALSE, TRUE")
    private NetspkEAamDefaultBool muted;

    /**
     * Sits beside muted so a client sees both the zone's own setting and the combined outcome
     * without walking parentVolumes itself.
     */
    @Schema(example = "FALSE", description = "Resulting mute of the zone after its ancestors are applied")
    private NetspkEAamDefaultBool mutedAgg;

    @Schema(description = "Volumes for the source categories")
    private Map<NetspkEAamSourceCategory, CategoryVolumeJson> volumes;

    /**
     * Recursive field; Lombok's builder leaves it null unless it is set.
     */
    @Schema(description = "Volumes of the ancestors, nearest first, ending with the site")
    private List<ZoneVolumesJson> parentVolumes;
}
