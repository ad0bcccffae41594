/*
 * Carries one absolute folder path, unlike LibraryDeleteFileResultJson, which uses paths within
 * the library.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * A library folder that was created, renamed or deleted on disk while holding no library items.
 */
@Getter
@Setter
public class LibraryFolderJson {

    @Schema(example = "C:\\AAM\\Library\\Announcements\\news", description = "Absolute path of the folder")
    private String path;
}
