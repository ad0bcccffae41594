/*
 * Carries one light setting of a visual profile as JSON for the operational API. It is nested
 * inside VisualProfileApiJson and is filled field by field by VisualProfileApiUtil. Lombok
 * generates the getters and setters, plus a nested Fields class that holds the field names as
 * string constants.
 */
package com.dortedex.aam.admin.operationalapi.visualprofiles;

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

@Getter
@Setter
@FieldNameConstants
public class LightProfileApiJson {

  /**
   * Identity and descriptive fields are marked read-only in the OpenAPI schema, so the generated
   * docs list them as response data rather than request input.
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

  @Schema(description = "Set of colours for strobe", implementation = NetspkEAamLightColour.class)
  @NotEmpty
  private Set<NetspkEAamLightColour> colours;

  @Schema(description = "Intensity of lights. 0 - the lowest, 5 - the highest")
  @Min(1)
  @Max(5)
  private Integer intensity;

  @Schema(description = "Speed of strobe. 0 - the slowest, 5 - the fastest")
  @Min(1)
  @Max(5)
  private Integer speed;

  @Schema(description = "True if strobe should be synchronized with audio")
  private Boolean audioSync;

  /**
   * Bounded to 1 through 30 seconds. As with the other Integer limits, null passes validation.
   */
  @Schema(description = "Strobe time (s)")
  @Min(1)
  @Max(30)
  private Integer duration;
}
