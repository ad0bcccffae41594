/*
 * Defines one template set, which groups sources, single-file library items, and disabled
 * schedulers under the template given by templateId.
 */
package com.dortedex.aam.admin.api.json.template;

import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.SourceJson;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Equality covers templateId and all three lists, and compares the scheduler entries with
 * DaySchedulerJson's own equality, which ignores their id and colorHex.
 */
@Getter
@Setter
@EqualsAndHashCode
public class TemplateSetJson {

  /**
   * Left out of equality, so sets are compared by their content rather than their identity.
   */
  @EqualsAndHashCode.Exclude
  @Schema(description = "Unique identifier of the template set")
  private Long id;

  @Schema(description = "Id of the template of which is this set a part of.", requiredMode = Schema.RequiredMode.REQUIRED)
  private Long templateId;

  @ArraySchema(schema = @Schema(description = "List of sources to be played"))
  private List<SourceJson> sources;

  @ArraySchema(schema = @Schema(description = "List of sources to be played of type PLAYFILE (single-file)"))
  private List<LibraryItemJson> singleFiles;

  @ArraySchema(schema = @Schema(description = "List of disabled schedulers by which will be the playback scheduled when template is activated or applied."))
  private List<DaySchedulerJson> schedulers;

  public TemplateSetJson() {
  }
}
