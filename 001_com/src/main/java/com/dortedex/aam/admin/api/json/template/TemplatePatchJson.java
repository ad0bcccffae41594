/*
 * Defines the partial-update body for a template, holding an optional new name and replacement
 * template sets on top of the inherited fields.
 */
package com.dortedex.aam.admin.api.json.template;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class TemplatePatchJson extends DirtyFieldJson {
  /**
   * There are no validation constraints here, so both fields may be null in a patch.
   */
  @Schema(description = "Name of the template")
  private String name;

  @ArraySchema(schema = @Schema(description = "List of templateSets"))
  private List<TemplateSetJson> templateSets;

  public TemplatePatchJson() {
  }

}
