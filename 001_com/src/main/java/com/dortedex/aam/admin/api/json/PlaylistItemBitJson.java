/*
 * Names one item to place in a playlist by its playlist item id and the library id of its file.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
/**
 * Playlist Item building block.
 *
 */
public class PlaylistItemBitJson extends DirtyFieldJson {

    @Schema(description = "Id of playlist item")
    private Integer id;
    @Schema(example = "1", description = "Id of file as stored in library")
    private Integer libraryItemId;
}
