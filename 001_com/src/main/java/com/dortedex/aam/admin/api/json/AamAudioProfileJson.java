/*
 * JSON shape of an audio profile: an id and a display name, with Lombok accessors and field-name
 * constants, extending DirtyFieldJson.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class AamAudioProfileJson extends DirtyFieldJson {

    @Schema(description = "ID of profile")
    private Integer id;

    @Schema(description = "Name of profile")
    private String name;
}
