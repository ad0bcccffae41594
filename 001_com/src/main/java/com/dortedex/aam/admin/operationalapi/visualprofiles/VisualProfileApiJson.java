/*
 * Describes a visual profile for display speakers as the operational API exposes it: text content
 * and layout, colours, playback limits and a nested light setting. VisualProfileApiUtil builds
 * instances from the web-layer model, and VisualProfilesController returns them. Lombok supplies
 * the getters, setters, a no-argument constructor and the Fields name constants.
 */
package com.dortedex.aam.admin.operationalapi.visualprofiles;

import com.dortedex.aam.admin.validation.annotation.SupportedCharset;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDisplayTextLayout;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
@NoArgsConstructor
public class VisualProfileApiJson {

  @Schema(description = "Id of visual profile", accessMode = Schema.AccessMode.READ_ONLY)
  private Long id;

  /**
   * Bean Validation limits the name and the description to 256 characters each; a null value is
   * accepted.
   */
  @Schema(description = "Name of visual profile")
  @Size(max = 256)
  private String name;

  @Schema(description = "Description of visual profile")
  @Size(max = 256)
  private String description;

  @Schema(description = "Text message. Supported encoding: Latin 1 (ISO/IEC 8859-1), Latin CE (ISO/IEC 8859-2), Greek (ISO/IEC 8859-7), Cyrillic (ISO/IEC 8859-5), Hebrew (ISO/IEC 8859-8)")
  @SupportedCharset(required = false)
  private String text;

  @Schema(description = "Text layout option", implementation = NetspkEAamDisplayTextLayout.class)
  private NetspkEAamDisplayTextLayout textLayout;

  /**
   * Accepts 1 to 10 inclusive, so scroll speed uses a ten-step scale, while the light intensity
   * and speed use five steps.
   */
  @Schema(description = "Speed of text scroll. 1 - the slowest, 10 - the fastest")
  @Min(1)
  @Max(10)
  private Integer scrollSpeed;

  /**
   * Both colour fields are plain strings with no format constraint in this class, so the RGB hex
   * form is documented here but not checked.
   */
  @Schema(description = "Font colour RGB #000000 - #FFFFFF")
  private String fontColourHex;

  @Schema(description = "Background colour RGB #000000 - #FFFFFF")
  private String backgroundColourHex;

  @Schema(description = "True if text should be synchronized with audio")
  private Boolean audioSync;

  /**
   * Repetition (1 to 5) and duration (1 to 30 seconds) are both stored, and the timeLimit flag
   * selects which one applies.
   */
  @Schema(description = "Repeat count.")
  @Min(1)
  @Max(5)
  private Integer repetition;

  @Schema(description = "True if limitation should be done by duration. False by repetition")
  private Boolean timeLimit;

  @Schema(description = "Playback time (s)")
  @Min(1)
  @Max(30)
  private Integer duration;

  @Schema(description = "True if light profile should be used")
  private Boolean lightEnabled;

  @Schema(description = "Configuration of light profile")
  private LightProfileApiJson lightProfile;

  /**
   * The three status flags are primitive booleans. They default to false and can never serialize
   * as null, unlike the Boolean settings above.
   */
  @Schema(description = "True if profile is used as default one for paging", accessMode = Schema.AccessMode.READ_ONLY)
  private boolean pagingDefault;

  @Schema(description = "True if profile is used as default one for announcement", accessMode = Schema.AccessMode.READ_ONLY)
  private boolean announcementDefault;

  @Schema(description = "True if profile is used", accessMode = Schema.AccessMode.READ_ONLY)
  private boolean used;
}
