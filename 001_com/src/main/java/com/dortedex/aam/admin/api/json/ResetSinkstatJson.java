/*
 * Selects which sink statistics counters to reset: buffer overruns and underruns, corrections,
 * average delay, and received, lost and resynchronized packets.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Telling flags for resetting sinkstats.
 *
 */
@Getter
@Setter
@FieldNameConstants
public class ResetSinkstatJson extends DirtyFieldJson {
    /**
     * Each flag is a primitive boolean, so any flag left out of the JSON reads as false and can
     * never be null; only the flags sent as true end up set.
     */
    @Schema(example = "true", description = "Reset to 0 number of buffer overruns")
    private boolean resetOverrun;
    @Schema(example = "true", description = "Reset to 0 number of buffer underruns")
    private boolean resetUnderrun;
    @Schema(example = "false", description = "Reset to 0 number of corrections per second")
    private boolean resetCorrection;
    @Schema(example = "true", description = "Reset to 0 average delay of the packets in the last minute")
    private boolean resetAvrDelay;
    @Schema(example = "false", description = "Reset to 0 number of received packets")
    private boolean resetRx;
    @Schema(example = "false", description = "Reset to 0 number of lost packets")
    private boolean resetLost;
    @Schema(example = "true", description = "Reset to 0 number of resynchronized packets")
    private boolean resetResync;
}
