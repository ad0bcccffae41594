/*
 * Carries a full scheduler over the API: which zone, which category, which sources play, visual
 * settings, and template membership. The day-level settings live in an embedded DaySchedulerJson
 * that Jackson does not serialize; delegating getters and setters expose those settings as
 * top-level JSON properties. The @AssertTrue methods check the rules on the sources and times when
 * a controller validates the object with @Valid.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import com.dortedex.aam.admin.api.json.SchedulerSourceJson;
import com.dortedex.aam.admin.api.json.template.DaySchedulerJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.validation.annotation.SupportedCharset;
import com.dortedex.aam.admin.validation.annotation.VisualProfileExists;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;
import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SchedulerJson extends PeriodSchedulerJson {
  
  @JsonIgnore
  private DaySchedulerJson daySchedulerJson = new DaySchedulerJson();
  
  @Schema(description = "Id of zone", example = "453", requiredMode = Schema.RequiredMode.REQUIRED)
  @ZoneExists(required = false)
  private Integer zoneId;

  @Schema(description = "Category of source. Ignored for update.", implementation = NetspkEAamSourceCategory.class, example = "ANNOUNCEMENT", requiredMode = Schema.RequiredMode.REQUIRED)
  @NotNull
  protected NetspkEAamSourceCategory category;

  @ArraySchema(schema = @Schema(description = "Set of sources", implementation = SchedulerSourceJson.class, requiredMode = Schema.RequiredMode.REQUIRED))
  private List<@Valid SchedulerSourceJson> sources;

  @Schema(description = "TRUE if visual profile should be used. DEFAULT if visual profiles from site should be used. FALSE if no visuals should be used. Only for category ANNOUNCEMENT.")
  private NetspkEAamDefaultBool visualProfileEnabled;

  @VisualProfileExists(required = false)
  @Schema(description = "Id of visual profile.")
  private Long visualProfileId;

  @SupportedCharset(required = false)
  @Schema(description = "Custom text which overrides default text from visual profile.")
  private String customText;

  @Schema(description = "ID of template this scheduler belongs to")
  private Long templateId;

  @Schema(description = "Name of template this scheduler belongs to")
  private String templateName;

  @Schema(description = "Nearest upcoming event data", example = "", accessMode = Schema.AccessMode.READ_ONLY)
  private EventJson nearestUpcomingEvent;

  /**
   * The id lives in the embedded day scheduler, which is why the configuration log reads it as
   * daySchedulerJson.id.
   */
  @Schema(description = "ID of a scheduler. Required for POST /checkOverlap while editing a scheduler.", example = "123")
  public Integer getId() {
    return this.daySchedulerJson.getId();
  }

  public void setId(Integer id) {
    this.daySchedulerJson.setId(id);
  }

  @Schema(description = "Type of time scheduling", implementation = TimeSchedulingEnum.class, example = "SPECIFIC_TIME")
  @NotNull
  public TimeSchedulingEnum getTimeSchedulingType() {
    return this.daySchedulerJson.getTimeSchedulingType();
  }

  public void setTimeSchedulingType(TimeSchedulingEnum timeSchedulingType) {
    this.daySchedulerJson.setTimeSchedulingType(timeSchedulingType);
  }

  @Schema(description = "Populated when timeSchedulingType=RELATIVE_TO_OPENING_HOUR.", example = "[ {\n"
      + "      \"relativeStartOffset\" : 60,\n"
      + "      \"startRelativeTo\" : \"OPENING\",\n"
      + "      \"relativeEndOffset\" : 10,\n"
      + "      \"endRelativeTo\" : \"CLOSING\"\n"
      + "    } ]")
  public List<RelativeOpenTimeJson> getRelativeTimes() {
    return this.daySchedulerJson.getRelativeTimes();
  }

  public void setRelativeTimes(List<RelativeOpenTimeJson> relativeTimes) {
    this.daySchedulerJson.setRelativeTimes(relativeTimes);
  }

  @Schema(description = "Populated when timeSchedulingType=SPECIFIC_TIME.", example = "[ {\n"
      + "      \"startTime\" : \"2021-12-30T12:00:00\",\n"
      + "      \"endTime\" : \"2021-12-30T13:00:00\"\n"
      + "    } ]")
  public List<SpecificTimeJson> getSpecificTimes() {
    return this.daySchedulerJson.getSpecificTimes();
  }

  public void setSpecificTimes(List<SpecificTimeJson> specificTimes) {
    this.daySchedulerJson.setSpecificTimes(specificTimes);
  }

  @Schema(description = "true or false together with priority determines what to play when too scheduled sources overlap. For example if this scheduler with queueable=false has higher priority and should play while another source is playing then play rather this source.", example = "false")
  public boolean isQueueable() {
    return this.daySchedulerJson.isQueueable();
  }

  public void setQueueable(boolean queueable) {
    this.daySchedulerJson.setQueueable(queueable);
  }

  @Schema(description = "Start event automatically", example = "true")
  public Boolean getAutostart() {
    return this.daySchedulerJson.getAutostart();
  }

  public void setAutostart(Boolean autoStart) {
    this.daySchedulerJson.setAutostart(autoStart);
  }

  @Schema(description = "Flag to disale generating events from the scheduler. Disabled schedulers usually used as part of templates.", example = "true")
  public Boolean getEnabled() {
    return this.daySchedulerJson.getEnabled();
  }

  public void setEnabled(Boolean enabled) {
    this.daySchedulerJson.setEnabled(enabled);
  }

  /**
   * As with the scheduling type, the blank check applies to the name stored in the embedded day
   * scheduler.
   */
  @Schema(description = "Name of scheduler", example = "name1", requiredMode = Schema.RequiredMode.REQUIRED)
  @NotBlank
  public String getName() {
    return this.daySchedulerJson.getName();
  }

  public void setName(String name) {
    this.daySchedulerJson.setName(name);
  }


  /**
   * ANNOUNCEMENT needs exactly one source and every other category needs at least one. For
   * example, MUSIC with three sources passes, while ANNOUNCEMENT with two fails. A null list fails
   * in both cases.
   */
  @AssertTrue(message = "Invalid number of sources. There can only be one source for category ANNOUNCEMENT and sources cannot be empty.")
  private boolean isCategorySourcesValid() {
    if (NetspkEAamSourceCategory.ANNOUNCEMENT.equals(this.category)) {
      return this.sources != null && this.sources.size() == 1;
    }
    return this.sources != null && !this.sources.isEmpty();
  }

  /**
   * This rejects any source that sets both libraryItem and sourceId. The next rule rejects a
   * source that sets neither, so together they require exactly one.
   */
  @AssertTrue(message = "Only one of sourceId or libraryItemId might be filled.")
  private boolean isSourcesValid() {
    return sources != null &&
        sources.stream().noneMatch(source -> source.getLibraryItem() != null && source.getSourceId() != null);
  }

  /**
   * A null list fails here as well, so a missing sources list produces several violation messages
   * at once.
   */
  @AssertTrue(message="Missing sourceId")
  private boolean isSourceIdValid() {
    if (sources == null) return false;
    for (SchedulerSourceJson source : sources) {
      if (source.getLibraryItem() == null && source.getSourceId() == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * For MUSIC every source must point by sourceId, so one source with a libraryItem fails the
   * whole list. Other categories pass unless the list is null.
   */
  @AssertTrue(message = "Not valid sources for MUSIC event")
  private boolean isMusicSourcesValid() {
    if (sources == null) {
      return false;
    } else if (NetspkEAamSourceCategory.MUSIC.equals(this.category)) {
      return sources.stream().allMatch(source -> source.getLibraryItem() == null);
    }
    return true;
  }

  /**
   * For ANNOUNCEMENT, every specific time must leave endTime empty, so a single start-only slot
   * passes and a slot with an end fails. Other categories defer to the embedded day scheduler's
   * own time check.
   */
  @AssertTrue(message = "Invalid time")
  protected boolean isTimevalid() {
    if (NetspkEAamSourceCategory.ANNOUNCEMENT.equals(this.category)) {
      return getSpecificTimes().stream().allMatch(timeJson -> timeJson.getEndTime() == null);
    }
    return this.daySchedulerJson.isTimevalid();
  }
}
