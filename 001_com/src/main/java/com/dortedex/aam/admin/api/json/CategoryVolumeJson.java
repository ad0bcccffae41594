/*
 * Holds a category's volume settings for the admin JSON API: current and default gain offsets,
 * gain limits and mute state, each with an aggregated counterpart, on top of what DirtyFieldJson
 * carries. Lombok generates the accessors and a Fields class of name constants.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants
@Getter
@Setter
@EqualsAndHashCode
public class CategoryVolumeJson
    extends DirtyFieldJson {
    @Schema(description = "Current gain offset (-9600 .. 9600)")
    Integer currentGainOffset;
    @Schema(description = "Default gain offset (-9600 .. 9600)")
    Integer defaultGainOffset;
    @Schema(description = "Minimal gain(-9600 .. 0) or NULL")
    Integer minGain;
    @Schema(description = "Maximal gain(-9600 .. 0) or NULL")
    Integer maxGain;
    @Schema(description = "Mute value: TRUE | FALSE | DEFAULT")
    NetspkEAamDefaultBool muted;
    @Schema(description = "Current gain offset aggregated (-9600 .. 9600)")
    Integer currentGainOffsetAgg;
    @Schema(description = "Default gain offset aggregated (-9600 .. 9600)")
    Integer defaultGainOffsetAgg;
    @Schema(description = "Minimal gain aggregated (-9600 .. 0)")
    Integer minGainAgg;
    @Schema(description = "Maximal gain aggregated (-9600 .. 0)")
    Integer maxGainAgg;
    @Schema(description = "Aggregated mute value: TRUE | FALSE string or null for the site")
    NetspkEAamDefaultBool mutedAgg;
}
