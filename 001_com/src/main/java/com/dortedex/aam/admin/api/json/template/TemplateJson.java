/*
 * Defines the full template body: the short template fields it inherits, plus its template sets
 * and the zones where it is applied.
 */
package com.dortedex.aam.admin.api.json.template;

import com.dortedex.aam.admin.api.json.TemplateShortJson;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * With callSuper true, equality also compares the inherited short template fields.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@FieldNameConstants
public class TemplateJson extends TemplateShortJson {
  @ArraySchema(schema = @Schema(description = "List of templateSets", requiredMode = Schema.RequiredMode.REQUIRED))
  private List<TemplateSetJson> templateSets;

  /**
   * This list is read-only and is left out of equality, so where a template is applied never
   * changes whether two templates are equal.
   */
  @EqualsAndHashCode.Exclude
  @ArraySchema(schema = @Schema(description = "List of zones where is the template applied", accessMode = Schema.AccessMode.READ_ONLY))
  private List<UsedInZoneJson> usedInZones;

  public TemplateJson() {
  }
}
