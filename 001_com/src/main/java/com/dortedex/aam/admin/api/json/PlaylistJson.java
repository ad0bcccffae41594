/*
 * Holds a playlist's shuffle and repeat modes, its ordered list of items and a read-only total
 * duration in seconds.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Entity for encapsulation playlist, nested playlist JSON items.
 *
 */
@Getter
@Setter
@FieldNameConstants
public class PlaylistJson extends DirtyFieldJson {
    /**
     * Both modes are primitive booleans, so each one is false when it is omitted from the input.
     */
    @Schema(description = "When true play in random order regardless sequence")
    private boolean shuffle;
    @Schema(description = "When true start with first file after last one finished")
    private boolean repeat;
    @Schema(description = "Nested JSON of playlist items")
    private List<PlaylistItemJson> items;
    /**
     * This is a Double wrapper, so it can be null, and clients need not send it.
     */
    @Schema(description = "Duration of whole playlist in seconds", accessMode = Schema.AccessMode.READ_ONLY)
    private Double totalDuration;
}
