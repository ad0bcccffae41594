/*
 * Wrapper that gives the list a named JSON property, {"libraries": [...]}, rather than a bare
 * array. Nothing here stops one category from appearing twice.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Root folders of the libraries, one entry per category; an update changes only the categories
 * listed.
 */
@Getter
@Setter
@NoArgsConstructor
public class GSLibrariesJson {

    @Schema(description = "Libraries by category")
    private List<GSLibraryJson> libraries;
}
