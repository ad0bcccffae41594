/*
 * Request body for a partial update of a volume controller, holding an absolute offset and a mute
 * flag. Both fields are boxed, so a field missing from the body stays null.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;

import lombok.Getter;
import lombok.Setter;

/**
 * New settings of a volume controller; a field left out keeps its stored value.
 */
@Schema(description = "Object for modifying a volume controller")
@Getter
@Setter
public class VolumeControllerPatch {

    /**
     * Bean Validation limits a given offset to -100 through 100 inclusive, and a null value passes
     * these checks.
     */
    @DecimalMin("-100")
    @DecimalMax("100")
    @Schema(description = "New volume offset, absolute", example = "-2.5", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    Double volumeOffset;

    @Schema(description = "New mute state", example = "true", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    Boolean muted;
}
