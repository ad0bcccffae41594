/*
 * Response model for one audio file or playlist, documented for OpenAPI through @Schema, with
 * Lombok-generated getters and setters. AudioFilesService fills it from library items or playlist
 * sources, and AudioFilesProducer sends it in websocket notifications.
 */
package com.dortedex.aam.admin.operationalapi.audiofiles;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "Audio files object")
public class AudioFiles {

    /**
     * Playlist ids are built as this prefix plus the source id, for example "plst_12".
     * AudioFilesService strips the prefix again when it looks up a single entry.
     */
    public static final String PLAYLIST_ID_PREFIX = "plst_";

    @Schema(
            description = "Unique audio file id",
            example = "156",
            requiredMode = Schema.RequiredMode.REQUIRED
    )
    String id;

    @Schema(
            description = "File name or nice name for the audio file",
            example = "Closing announcement.mp3",
            requiredMode = Schema.RequiredMode.REQUIRED
    )
    String name;

    @Schema(
            description = "Audio length in seconds",
            example = "35.613",
            requiredMode = Schema.RequiredMode.REQUIRED
    )
    Double length;

    @Schema(
            description = "Optional folder information for the audio file",
            example = "/Closing/",
            requiredMode = Schema.RequiredMode.NOT_REQUIRED
    )
    String path;

    @Schema(
            description = "The library containing the audio file",
            example = "Announcement",
            allowableValues = {"Announcement","Music"},
            requiredMode = Schema.RequiredMode.REQUIRED
    )
    String library;

}
