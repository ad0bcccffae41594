/*
 * Source entry of a scheduler request and answer. Jackson builds it through the no-args
 * constructor, and server code can use the three-argument constructor.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One source of a scheduler: an existing source (sourceId) or a single library file
 * (libraryItem), never both.
 */
@Getter
@Setter
@NoArgsConstructor
public class SchedulerSourceJson {

    @Schema(example = "12", description = "ID of source. Empty when libraryItem is given.")
    private Integer sourceId;

    /**
     * Valid makes bean validation cascade into the library item's own constraints when an item is
     * present.
     */
    @Schema(description = "Library file to play. Empty when sourceId is given.")
    @Valid
    private LibraryItemJson libraryItem;

    @Schema(example = "MEDIUM", description = "Priority group of the source in the zone")
    private SourcePriorityGroup priorityGroup;

    @Schema(example = "PLAYLIST", description = "Type of source (read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    private NetspkEAamSourceType sourceType;

    /**
     * Leaves sourceType null, since that read-only field is filled separately.
     */
    public SchedulerSourceJson(Integer sourceId, LibraryItemJson libraryItem, SourcePriorityGroup priorityGroup) {
        this.sourceId = sourceId;
        this.libraryItem = libraryItem;
        this.priorityGroup = priorityGroup;
    }
}
