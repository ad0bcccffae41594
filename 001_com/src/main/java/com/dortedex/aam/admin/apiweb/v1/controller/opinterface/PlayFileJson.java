/*
 * Play-file request and response that adds target zones and a file list to the fields inherited
 * from AudioSessionPlayFile. The zone list is input, while the file details are filled by the
 * server.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.opinterface;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionPlayFile;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PlayFileJson extends AudioSessionPlayFile {

    @Schema(description = "IDs of physical zones to play to")
    private List<Integer> zoneIds;

    /**
     * Ignored on input because of READ_ONLY access, so clients cannot supply file metadata. It is
     * only written back in responses.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @Schema(description = "List of objects with files data", accessMode = READ_ONLY)
    private List<FileJson> files;

}
