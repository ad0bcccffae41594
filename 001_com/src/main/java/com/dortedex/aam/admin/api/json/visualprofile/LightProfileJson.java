/*
 * Light, or strobe, settings attached to a visual profile. The identity and type fields are
 * documented as read-only, while pattern, colours, intensity, speed, audio sync and duration form
 * the editable part. Each editable field has its own limit that applies only when a value is
 * present, except colours, which must be non-empty.
 */
package com.dortedex.aam.admin.api.json.visualprofile;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamLightColour;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamLightPattern;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamLightType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Class for Light profile JSON
 */
@Getter
@Setter
@FieldNameConstants
public class LightProfileJson extends DirtyFieldJson {

    /**
     * The read-only marking is documentation only; Jackson still binds id, name, description and
     * type if a client sends them.
     */
    @Schema(description = "Id of light profile", accessMode = Schema.AccessMode.READ_ONLY)
    private Long id;

    @Schema(description = "Name of light profile", accessMode = Schema.AccessMode.READ_ONLY)
    private String name;

    @Schema(description = "Description of light profile", accessMode = Schema.AccessMode.READ_ONLY)
    private String description;

    @Schema(description = "LED pattern", accessMode = Schema.AccessMode.READ_ONLY)
    private NetspkEAamLightType type;

    @Schema(description = "LED pattern", implementation = NetspkEAamLightPattern.class)
    private NetspkEAamLightPattern pattern;

    /**
     * NotEmpty rejects both a null set and an empty one, so at least one colour is required
     * whenever this object is validated.
     */
    @Schema(description = "Set of colours for strobe", implementation = NetspkEAamLightColour.class)
    @NotEmpty
    private Set<NetspkEAamLightColour> colours;

    /**
     * Values outside 1 through 5 are rejected and null is allowed; speed below follows the same
     * rule.
     */
    @Min(1)
    @Max(5)
    @Schema(description = "Intensity of lights. 0 - the lowest, 5 - the highest")
    private Integer intensity;

    @Min(1)
    @Max(5)
    @Schema(description = "Speed of strobe. 0 - the slowest, 5 - the fastest")
    private Integer speed;

    @Schema(description = "True if strobe should be synchronized with audio")
    private Boolean audioSync;

    /**
     * Accepts 1 to 30 inclusive; 0 and 31 fail, and null passes.
     */
    @Min(1)
    @Max(30)
    @Schema(description = "Strobe time (s)")
    private Integer duration;
}
