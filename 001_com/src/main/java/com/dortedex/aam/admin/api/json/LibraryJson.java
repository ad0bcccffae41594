/*
 * Library bean read and written by the library endpoints. path is an absolute root folder, and
 * item paths elsewhere are given relative to it.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * An audio library: a folder on disk whose supported files are the library items.
 */
@Getter
@Setter
public class LibraryJson {

    @Schema(example = "1", description = "ID of library")
    private Integer id;

    @Schema(example = "Announcements", description = "Name of library")
    private String name;

    @Schema(example = "ANNOUNCEMENT", description = "Category of sources the library serves")
    private NetspkEAamSourceCategory category;

    @Schema(example = "C:\\AAM\\Library\\Announcements", description = "Root folder of library")
    private String path;

    /**
     * A Boolean that the server sets from the state of the folder on disk. READ_ONLY documents it
     * as output only, though Jackson would still bind a sent value.
     */
    @Schema(example = "true", description = "TRUE if the root folder is available on disk (read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    private Boolean available;
}
