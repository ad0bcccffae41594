/*
 * Request body for a relative volume step, which is added to the controller's current offset
 * instead of replacing it.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * A change of the volume offset relative to the current one.
 */
@Schema(description = "Object for offsetting the volume of a volume controller")
@Getter
@Setter
public class VolumeControllerChange {

    /**
     * Unlike the absolute offset in VolumeControllerPatch, this value has no range annotation.
     */
    @Schema(description = "Change of the volume offset; negative lowers the volume", example = "-1.5", requiredMode = Schema.RequiredMode.REQUIRED)
    Double volumeOffset;
}
