/*
 * Read-only JSON view of one file, giving its id, title, path and status. Every field is marked
 * READ_ONLY for Jackson, so the fields are written when a response is serialized and ignored when
 * a request body is read.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.opinterface;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

import com.dortedex.aam.admin.enums.AamFsResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileJson {

    /**
     * READ_ONLY access keeps a client from setting the id through a request body. Incoming values
     * for any of these fields are dropped during deserialization.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @Schema(description = "id of file", accessMode = READ_ONLY, implementation = AamFsResultStatus.class)
    private String id;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @Schema(description = "Title of file", accessMode = READ_ONLY, implementation = AamFsResultStatus.class)
    private String title;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @Schema(description = "Path of file", accessMode = READ_ONLY, implementation = AamFsResultStatus.class)
    private String path;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @Schema(description = "Status of file", accessMode = READ_ONLY, implementation = AamFsResultStatus.class)
    private AamResultStatus status;

}
