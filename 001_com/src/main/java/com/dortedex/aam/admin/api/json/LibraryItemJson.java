/*
 * Describes one library entry, a file or a folder, for the admin API: its location, audio
 * metadata, playlist membership, and flags about folder contents and use by pre/post
 * announcements. Lombok supplies accessors and field name constants, and equality ignores
 * inherited fields.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.validation.annotation.LibraryItemExists;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@FieldNameConstants
public class LibraryItemJson extends DirtyFieldJson {

    /**
     * Checked by the LibraryItemExists constraint with required set to false, which matches the
     * schema note that the id may be null.
     */
    @Schema(description = "ID of the library item (may be null)")
    @LibraryItemExists(required = false)
    Integer id;

    @Schema(description = "ID of the library")
    Integer libraryId;

    @Schema(description = "If the item is a URL (always false)")
    boolean url;

    @Schema(description = "If the item is a folder (only for disk content)")
    boolean folder;

    @Schema(description = "Flag wether the file is marked for deletion")
    boolean delete;

    @Schema(description = "Path of item within the library")
    String path;

    /**
     * This is boxed, so an unknown duration can stay null rather than reading as zero seconds.
     */
    @Schema(description = "Duration of the audio content in seconds")
    Double duration;
    
    @Schema(description = "Audio content metadata: artist")
    String artist;
    
    @Schema(description = "Audio content metadata: title")
    String title;

    @Schema(description = "Audio content metadata: album")
    String album;

    @Schema(description = "List of playlist ids in which contains this item")
    List<Integer> contentPlaylistIds;

    /**
     * Marked read-only in the OpenAPI schema, so it documents output only; like the two flags
     * below it, it defaults to false when not set.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "True if directory contains another directory")
    boolean containsDir;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "True if directory contains audio files")
    boolean containsFiles;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "True if file is used by any pre/post announcement")
    boolean usedByPrePost;

}
