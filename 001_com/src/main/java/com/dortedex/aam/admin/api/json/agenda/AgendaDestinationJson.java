/*
 * Describes one destination of an agenda entry as JSON, with OpenAPI schema metadata; instances
 * are built through the all-arguments constructor and read or changed through the generated
 * accessors.
 */
package com.dortedex.aam.admin.api.json.agenda;

import com.dortedex.aam.admin.enums.AgendaDestinationType;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class AgendaDestinationJson {

  @Schema(description = "Id of agenda destination", example = "1", accessMode = Schema.AccessMode.READ_ONLY)
  Integer id;

  /**
   * Left out of the serialized JSON when null, so a destination with no device has no mac key at
   * all.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Schema(description = "Mac of target device", example = "1", accessMode = Schema.AccessMode.READ_ONLY)
  String mac;

  @Schema(description = "Name of agenda destination", example = "Zone 1")
  String name;

  @Schema(description = "Type of agenda destination.", example = "PHYSICAL", implementation = AgendaDestinationType.class)
  AgendaDestinationType type;
  
}
