/*
 * Requests that a list of library items be added to a playlist after a given predecessor item.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
/**
 * PlaylistItemPackJson in context of adding it to playlist.
 *
 */
public class PlaylistItemPackJson extends DirtyFieldJson {

    /**
     * NON_NULL drops this field from the output when it is null, so to a reader of the JSON a null
     * value and a missing one look the same.
     */
    @Schema(example = "124", description = "Playlist id of item behind which the items should be added. Null means to add at the beginning.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer predecessor;
    @Schema(description = "Id of item as stored in library")
    private List<PlaylistItemBitJson> playlistItems;
}
