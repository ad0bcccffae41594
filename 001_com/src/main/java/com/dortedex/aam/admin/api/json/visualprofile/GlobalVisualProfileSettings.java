/*
 * A single global visual profile setting, used for both the announcement slot and the paging slot
 * of GlobalVisualProfileJson.
 */
package com.dortedex.aam.admin.api.json.visualprofile;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.validation.annotation.VisualProfileExists;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Class for global visual profile settings JSON
 */
@Getter
@Setter
@FieldNameConstants
@NoArgsConstructor
public class GlobalVisualProfileSettings extends DirtyFieldJson {

    /**
     * A primitive flag, so it reads false rather than null when the JSON omits it. Lombok names
     * its getter isTextStrobeEnabled.
     */
    @Schema(description = "True if text and lights should be used")
    private boolean textStrobeEnabled;

    @VisualProfileExists(required = false)
    @Schema(description = "Id of visual profile")
    private Long visualProfileId;
}
