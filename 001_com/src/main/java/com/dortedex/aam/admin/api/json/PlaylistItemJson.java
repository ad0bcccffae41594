/*
 * Describes one file entry of a playlist: the relation id, the file and library ids, and the
 * read-only path, URL flag, duration and tags, plus a status.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.AamResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatusDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Entity for encapsulation playlist item.
 *
 */
@Getter
@Setter
@FieldNameConstants
public class PlaylistItemJson extends DirtyFieldJson {

    @Schema(example = "2", description = "Id of relation between playlist and file")
    private Integer id;
    /**
     * This is a primitive boolean, so it is false when omitted, while the wrapper-typed fields
     * below stay null.
     */
    @Schema(example = "true", description = "Read only URL")
    private boolean url;
    @Schema(example = "/part1/part2", description = "Read only path")
    private String path;
    @Schema(example = "123.0", description = "Read only duration in seconds")
    private Double duration;
    @Schema(example = "artist1", description = "Read only artist")
    private String artist;
    @Schema(example = "title1", description = "Read only title")
    private String title;
    @Schema(example = "album1", description = "Read only album")
    private String album;
    @Schema(example = "1", description = "Id of file as stored in library")
    private Integer fileId;
    /**
     * READ_ONLY marks this in the OpenAPI schema as a field that clients receive but need not
     * send.
     */
    @Schema(example = "1", description = "Id of library", accessMode = Schema.AccessMode.READ_ONLY)
    private Integer libraryId;
    /**
     * Incoming JSON for this field goes through AamResultStatusDeserializer instead of Jackson's
     * default enum mapping.
     */
    @Schema(example = "OK", description = "Status of the library item")
    @JsonDeserialize(using = AamResultStatusDeserializer.class)
    private AamResultStatus status;

}
