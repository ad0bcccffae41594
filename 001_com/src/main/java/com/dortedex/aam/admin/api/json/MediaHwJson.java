/*
 * Carries one media hardware entry as JSON: its numeric id, its name, and the id and name of a
 * node, with Lombok accessors and field-name constants.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * MediaHw.
 *
 */
@Getter
@Setter
@FieldNameConstants
public class MediaHwJson extends DirtyFieldJson {
    @Schema(description = "Id of media hw")
    private Integer id;
    @Schema(description = "Name of media hw")
    private Integer nodeId;

    @Schema(description = "Id of node")
    private String name;
    @Schema(description = "Name of node")
    private String nodeName;
}
