/*
 * Editable JSON form of a zone source that extends DirtyFieldJson; id, schedulers and source are
 * marked read-only in the OpenAPI schema.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;
import com.dortedex.aam.admin.validation.annotation.SourceExists;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * FieldNameConstants generates a nested Fields class that holds a String constant for each field
 * name.
 */
@Getter
@Setter
@FieldNameConstants
public class ZoneSourceJson extends DirtyFieldJson {
    @Schema(description = "ID of the zone source (read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    Integer id;

    @Schema(description = "ID of the source")
    @SourceExists
    int sourceId;

    @Schema(description = "Priority group: HIGH, MEDIUM or LOW")
    SourcePriorityGroup priorityGroup;

    @Schema(description = "State of device")
    NetspkEAamDefaultBool enabled;

    @Schema(description = "True if source is muted")
    NetspkEAamDefaultBool muted;

    @Schema(description = "True if source is queueable")
    Boolean queueable;

    @ArraySchema(schema = @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Schedulers with source"))
    List<SchedulerJson> schedulers;

    @Schema(description = "Source", accessMode = Schema.AccessMode.READ_ONLY)
    SourceJson source;
}
