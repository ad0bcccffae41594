/*
 * Global visual profile choice, holding one settings object for announcements and another for
 * paging, each validated along with the parent.
 */
package com.dortedex.aam.admin.api.json.visualprofile;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Class for global visual profile JSON
 */
@Getter
@Setter
@FieldNameConstants
@NoArgsConstructor
public class GlobalVisualProfileJson extends DirtyFieldJson {

    /**
     * Valid cascades validation into the nested settings when they are present; a null settings
     * object is not itself a violation.
     */
    @Schema(description = "Global settings of visual profile for announcements")
    @Valid
    private GlobalVisualProfileSettings announcement;

    @Schema(description = "Global settings of visual profile for paging")
    @Valid
    private GlobalVisualProfileSettings paging;
}
