/*
 * The offsets are primitive ints and read 0 when absent, while the reference enums are nullable. A
 * null reference is therefore the only marker of a missing end.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A time window given relative to the opening hours, in minutes from the opening or closing time.
 * Without endRelativeTo the window has no end and the end offset is 0.
 */
@Getter
@Setter
@NoArgsConstructor
public class RelativeOpenTimeJson {

    /**
     * For example, -15 with OPENING means fifteen minutes before opening, and 60 means one hour
     * after.
     */
    @Schema(example = "60", description = "Offset of the start in minutes (negative before the reference time)")
    private int relativeStartOffset;

    @Schema(example = "OPENING", description = "Reference time of the start")
    private RelativeToType startRelativeTo;

    @Schema(example = "10", description = "Offset of the end in minutes (negative before the reference time)")
    private int relativeEndOffset;

    @Schema(example = "CLOSING", description = "Reference time of the end (optional)")
    private RelativeToType endRelativeTo;
}
