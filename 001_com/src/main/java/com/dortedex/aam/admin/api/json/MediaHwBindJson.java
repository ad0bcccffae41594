/*
 * Links a media hardware item to the node it is present on, carrying both ids and names, with
 * example values for the OpenAPI schema; Lombok supplies the accessors and field name constants.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class MediaHwBindJson extends DirtyFieldJson {

    @Schema(example = "23", description = "Media hardware id")
    private Integer mediaHwId;

    @Schema(example = "1", description = "Node id on which the hardware is present")
    private Integer nodeId;

    @Schema(example = "Loudspeaker", description = "Media hardware name")
    private String mediaHwName;

    @Schema(example = "Main node", description = "Node name on which the hardware is present")
    private String nodeName;

}
