package com.dortedex.aam.admin.api.json.visualprofile;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Class for visual profile JSON with fields used when deleting
 */
@Getter
@Setter
@FieldNameConstants
public class VisualProfileDeleteJson extends DirtyFieldJson {

    /**
     * No constraint is declared, so a null id passes validation of this object.
     */
    @Schema(description = "Id of visual profile which should replace the deleted one")
    private Long replacementId;
}
