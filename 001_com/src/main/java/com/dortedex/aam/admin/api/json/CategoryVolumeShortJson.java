/*
 * Compact form of a category's volume: one gain offset and a three-way mute value, with Lombok
 * accessors and field-name constants.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants
@Getter
@Setter
public class CategoryVolumeShortJson
    extends DirtyFieldJson {
    @Schema(example = "-100", description = "Gain offset (-9600 .. 0)")
    private Integer gainOffset;
    /**
     * The enum field is nullable, so a JSON null and DEFAULT stay distinct states.
     */
    @Schema(example = "FALSE", description = "Return whether category is muted, possible values: DEFAULT, FALSE, TRUE")
    private NetspkEAamDefaultBool muted;
}
