/*
 * Carries the single option of a volume reset request, on a class extending DirtyFieldJson.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Resetting volume parameters.
 *
 */
@Getter
@Setter
@FieldNameConstants
public class ResetVolumeJson extends DirtyFieldJson {
    /**
     * This is a primitive boolean, so a request that omits it reads as false.
     */
    @Schema(example = "true", description = "If true set the value for all subzones of (global) site. " +
            "Otherwise the site volume to reset.")
    private boolean recursive;
}
