/*
 * Pairs a category enum, read by constant name, with a folder path string.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Root folder of the library of one category.
 */
@Getter
@Setter
@NoArgsConstructor
public class GSLibraryJson {

    @Schema(example = "MUSIC", description = "Category of the library")
    private NetspkEAamSourceCategory category;

    /**
     * Kept as a raw string; no path syntax or existence is checked here.
     */
    @Schema(example = "C:\\AAM\\Library\\Music", description = "Root folder of the library")
    private String rootPath;
}
