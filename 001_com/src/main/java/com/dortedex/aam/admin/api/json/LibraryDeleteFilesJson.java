/*
 * Request body listing the library paths to delete, with Lombok accessors, field name constants
 * and equality limited to this class's fields.
 */
package com.dortedex.aam.admin.api.json;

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
public class LibraryDeleteFilesJson extends DirtyFieldJson {

    @Schema(description = "Array of files/directories paths to delete")
    List<String> libPaths;

    /**
     * As a primitive, it defaults to false when omitted.
     */
    @Schema(description = "If files attached to playlists should be also deleted")
    boolean forced;

}
