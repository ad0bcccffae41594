/*
 * Describes one source of a calendar event in an answer. It is built through the no-args
 * constructor and the Lombok setters and has no equality of its own.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One source of a calendar event, with its priority and whether it is the one that plays.
 */
@Getter
@Setter
@NoArgsConstructor
public class EventSourceJson {

    @Schema(example = "12", description = "ID of source")
    private Integer sourceId;

    @Schema(example = "Morning news", description = "Name of source")
    private String sourceName;

    @Schema(example = "PLAYLIST", description = "Type of source")
    private NetspkEAamSourceType sourceType;

    @Schema(example = "500000", description = "Priority of the source in the zone")
    private Integer priority;

    @Schema(example = "MEDIUM", description = "Priority group of the source in the zone")
    private SourcePriorityGroup priorityGroup;

    /**
     * A primitive boolean, so sources not selected to play are sent as false rather than left out.
     */
    @Schema(example = "true", description = "TRUE for the source selected to play")
    private boolean active;

    /**
     * Filled for a source that plays a single library file; for other source types it can stay
     * null.
     */
    @Schema(description = "Library file of a single-file source")
    private LibraryItemJson libraryItem;
}
