/*
 * Defines the JSON request and response body for one day scheduler: its name, whether it uses
 * relative or specific times, playback flags, colour, and visual profile settings. Bean Validation
 * checks the body through field constraints and the isTimevalid method, while Jackson and Swagger
 * use the accessors and schema annotations. Equality compares content only, so two schedulers that
 * differ only in id or colorHex are equal.
 */
package com.dortedex.aam.admin.api.json.template;

import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RelativeOpenTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SpecificTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.TimeSchedulingEnum;
import com.dortedex.aam.admin.validation.annotation.SupportedCharset;
import com.dortedex.aam.admin.validation.annotation.VisualProfileExists;
import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
public class DaySchedulerJson {

  /**
   * Left out of equals and hashCode, so a saved scheduler and an unsaved copy with the same
   * settings compare equal.
   */
  @EqualsAndHashCode.Exclude
  @Schema(description = "ID of a scheduler. Required for POST /checkOverlap while editing a scheduler.", example = "123")
  protected Integer id;

  @Schema(description = "Name of scheduler", example = "name1", requiredMode = Schema.RequiredMode.REQUIRED)
  @NotBlank
  private String name;

  @Schema(description = "Type of time scheduling", implementation = TimeSchedulingEnum.class, example = "SPECIFIC_TIME")
  @NotNull
  protected TimeSchedulingEnum timeSchedulingType;

  /**
   * Starts as an empty list rather than null, so callers can iterate it without a null check when
   * the client omits it.
   */
  @Schema(description = "Populated when timeSchedulingType=RELATIVE_TO_OPENING_HOUR.", example = "[ {\n      \"relativeStartOffset\" : 60,\n      \"startRelativeTo\" : \"OPENING\",\n      \"relativeEndOffset\" : 10,\n      \"endRelativeTo\" : \"CLOSING\"\n    } ]")
  protected List<RelativeOpenTimeJson> relativeTimes = new ArrayList<>();

  @Schema(description = "Populated when timeSchedulingType=SPECIFIC_TIME.", example = "[ {\n      \"startTime\" : \"10:30\",\n      \"endTime\" : \"11:30\"\n    } ]")
  protected List<SpecificTimeJson> specificTimes = new ArrayList<>();

  /**
   * Being a primitive, this defaults to false when the JSON omits it, unlike autostart and
   * enabled, which stay null.
   */
  @Schema(description = "true or false together with priority determines what to play when too scheduled sources overlap. For example if this scheduler with queueable=false has higher priority and should play while another source is playing then play rather this source.", example = "false")
  protected boolean queueable;

  @Schema(description = "Start event automatically", example = "true")
  protected Boolean autostart;

  @Schema(description = "Flag to disale generating events from the scheduler. Disabled schedulers usually used as part of templates.", example = "true")
  protected Boolean enabled;

  @Schema(description = "Id of color as returned by /webapi/v1/colors", example = "1")
  private Integer colorId;

  /**
   * Left out of equality, so only colorId decides whether two colours differ.
   */
  @EqualsAndHashCode.Exclude
  @Schema(description = "Hex of color", example = "")
  private String colorHex;

  @Schema(description = "TRUE if visual profile should be used. DEFAULT if visual profiles from site should be used. FALSE if no visuals should be used. Only for category ANNOUNCEMENT.")
  private NetspkEAamDefaultBool visualProfileEnabled;

  @VisualProfileExists(required = false)
  @Schema(description = "Id of visual profile.")
  private Long visualProfileId;

  @SupportedCharset(required = false)
  @Schema(description = "Custom text which overrides default text from visual profile.")
  private String customText;

  // Each specific time must end after it starts, unless the scheduler runs all day.
  @JsonIgnore
  @AssertTrue(message = "Invalid time")
  public boolean isTimevalid() {
    // A null or empty list skips the loop and reaches true, so schedulers without specific times
    // always pass.
    if (specificTimes != null && !specificTimes.isEmpty()) {
      for(SpecificTimeJson timeJson : specificTimes) {
        // An entry with a null end time is skipped. The check is strict, so 10:30 to 10:30 fails
        // just like 11:30 to 10:30.
        if (timeJson.getEndTime() != null && !timeJson.getEndTime().isAfter(timeJson.getStartTime())) {
          // The ALL_DAY test sits inside the loop, so for that type every entry passes whatever
          // its times.
          if (timeSchedulingType != TimeSchedulingEnum.ALL_DAY) {
            return false;
          }
        }
      }
    }
    return true;
  }

}
