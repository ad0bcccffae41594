/*
 * Describes one assignment of a source to a content zone, with its priority group and three
 * optional switches, as a Lombok bean extending DirtyFieldJson. The IDs are strings, and enabled,
 * muted and queueable are boxed so that null stays distinct from false.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class SourceSelectionJson extends DirtyFieldJson {

    @Schema(description = "ID of the source selection", example = "3")
    String id;
    @Schema(description = "ID of the source", example =  "2")
    String sourceId;
    @Schema(description = "ID of the content zone", example =  "15")
    String contentZoneId;
    @Schema(description = "Priority group. Possible values: HIGH, MEDIUM, LOW", example =  "MEDIUM")
    SourcePriorityGroup priorityGroup;
    @Schema(description = "Flag, if the source selection is enabled. Possible values: true, false or null", example = "true")
    Boolean enabled;
    @Schema(description = "Flag, if the source selection is muted. Possible values: true, false or null", example = "true")
    Boolean muted;
    @Schema(description = "Flag, if the source selection is queueable. Possible values: true, false or null", example = "true")
    Boolean queueable;

}
