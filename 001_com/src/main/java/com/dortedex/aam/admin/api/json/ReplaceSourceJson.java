/*
 * Pairs an old source id and library item with new ones, for swapping one source for another.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-args constructor takes the fields in declaration order, so reordering the fields changes
 * its parameter order.
 */
@AllArgsConstructor
@Setter
@Getter
@NoArgsConstructor
public class ReplaceSourceJson {
    @Schema(description = "ID of used source")
    private Integer oldSrcId;
    @Schema(description = "ID of new source")
    private Integer newSrcId;
    @Schema(description = "Used library item")
    private LibraryItemJson oldLibraryItem;
    @Schema(description = "New library item")
    private LibraryItemJson newLibraryItem;
}
