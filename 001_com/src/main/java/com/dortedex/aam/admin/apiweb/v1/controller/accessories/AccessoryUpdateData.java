/*
 * Request body for updating an accessory, with a name, a volume-control zone id, a destination
 * zone id and an enabled flag. It extends DirtyFieldJson, and Lombok generates the accessors and
 * field-name constants.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.accessories;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants
@Getter
@Setter
public class AccessoryUpdateData extends DirtyFieldJson {

  @JsonInclude(Include.NON_NULL)
  @Schema(example = "Alex Sample", description = "Name of accessory")
  private String name;

  /**
   * Unlike name and enabled, the two zone ids carry no NON_NULL include rule, so Jackson writes
   * them out even when they are null.
   */
  @ZoneExists(required = false, types = NetspkEAamZoneType.VOLUME)
  @Schema(description = "Assigned volume control")
  private Integer volumeControlId;

  @ZoneExists(required = false, types = NetspkEAamZoneType.CONTENT)
  @Schema(description = "Assigned destination")
  private Integer destinationId;

  @JsonInclude(Include.NON_NULL)
  @Schema(example = "true", description = "Accessory enabled/disabled")
  private Boolean enabled;

}
