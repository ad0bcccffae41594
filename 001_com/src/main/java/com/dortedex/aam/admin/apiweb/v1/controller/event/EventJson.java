/*
 * Holds one event's data. It is returned in the listing from getEvents and accepted as the
 * merge-patch body of updateEvent. Lombok supplies getters, setters and a no-argument constructor,
 * which Jackson needs to build the object from JSON. READ_ONLY appears only in the schema
 * annotations, which Jackson does not read, so those fields still bind if a client sends them.
 * Validation combines per-field constraints with the class-level @EventTimes, which checks the
 * whole object rather than a single field.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.event;

import static com.fasterxml.jackson.annotation.JsonFormat.Shape.STRING;
import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

import com.dortedex.aam.admin.api.json.EventSourceJson;
import com.dortedex.aam.admin.validation.annotation.ColorExists;
import com.dortedex.aam.admin.validation.annotation.EventTimes;
import com.dortedex.aam.admin.validation.annotation.SupportedCharset;
import com.dortedex.aam.admin.validation.annotation.VisualProfileExists;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@EventTimes
public class EventJson {

  @Schema(description = "Id of event", example = "11", accessMode = READ_ONLY)
  private Integer id;

  @Schema(description = "Id of zone", example = "12", accessMode = READ_ONLY)
  private Integer zoneId;

  @ArraySchema(schema = @Schema(description = "Set of event sources", implementation = EventSourceJson.class,
      accessMode = READ_ONLY))
  private List<@Valid EventSourceJson> sources;

  @Schema(description = "Category of sources", implementation = NetspkEAamSourceCategory.class, accessMode = READ_ONLY)
  private NetspkEAamSourceCategory category;

  @Schema(description = "Id of event scheduler", example = "21", accessMode = READ_ONLY)
  private Integer schedulerId;

  @Schema(description = "Id of template", example = "21", accessMode = READ_ONLY)
  private Long templateId;

  @Schema(description = "Name of template", example = "21", accessMode = READ_ONLY)
  private String templateName;

  /**
   * Rejects null, empty and whitespace-only names. Because the whole body is validated, a patch
   * body that omits name fails validation.
   */
  @Schema(description = "Name of event", example = "Example event")
  @NotBlank
  private String name;

  /**
   * The pattern carries minutes only, so text that includes seconds does not match it.
   */
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonFormat(shape = STRING, pattern = "yyyy-MM-dd'T'HH:mm")
  @Schema(description = "From which date and time, including", example = "yyyy-MM-dd'T'HH:mm")
  private LocalDateTime from;

  /**
   * Uses the same minute-precision pattern as from, so both bounds are written and read in the
   * same format.
   */
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonFormat(shape = STRING, pattern = "yyyy-MM-dd'T'HH:mm")
  @Schema(description = "To which date and time, including", example = "yyyy-MM-dd'T'HH:mm")
  private LocalDateTime to;

  /**
   * With required = false a null colorId is accepted; a non-null one must pass the existence
   * check.
   */
  @Schema(description = "Id of color", example = "1")
  @ColorExists(required = false)
  private Integer colorId;

  @Schema(description = "Hex code of color", example = "#ef5350")
  @Pattern(regexp = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$")
  private String colorHex;

  /**
   * Has no schema or constraint annotations, so it is null when omitted and any boolean value is
   * accepted.
   */
  private Boolean exception;

  @Schema(description = "Name of event scheduler", example = "Scheduler example", accessMode = READ_ONLY)
  private String schedulerName;

  @Schema(description = "Id of event scheduler color", example = "21", accessMode = READ_ONLY)
  private Integer schedulerColorId;

  @Schema(description = "Hex code of event scheduler color", example = "#ef5350", accessMode = READ_ONLY)
  private String schedulerColorHex;

  @Schema(description = "True if event is not repeated", example = "#ef5350", accessMode = READ_ONLY)
  private Boolean singleEvent;

  @Schema(description = "True if event should start to play automatically", accessMode = READ_ONLY)
  private Boolean autostart;

  /**
   * Three states, not two: TRUE, DEFAULT and FALSE, as the description spells out.
   */
  @Schema(description = "TRUE if visual profile should be used. DEFAULT if visual profiles from site should be used. "
      + "FALSE if no visuals should be used. Only for category ANNOUNCEMENT.", accessMode = READ_ONLY)
  private NetspkEAamDefaultBool visualProfileEnabled;

  /**
   * With required = false a null id passes; a non-null id must pass the existence check.
   */
  @Schema(description = "Id of visual profile.", accessMode = READ_ONLY)
  @VisualProfileExists(required = false)
  private Long visualProfileId;

  @Schema(description = "Custom text which overrides default text from visual profile. Only for type PAGING", accessMode = READ_ONLY)
  @SupportedCharset(required = false)
  private String customText;
}
