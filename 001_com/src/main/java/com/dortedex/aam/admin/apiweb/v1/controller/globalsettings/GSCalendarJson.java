/*
 * Two boxed integers, so either can be left null; no range is checked here.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Calendar settings: the first day of the week and how long a queued announcement waits.
 */
@Getter
@Setter
@NoArgsConstructor
public class GSCalendarJson {

    /**
     * The numbering with 1 for Monday matches java.time.DayOfWeek values; for example,
     * DayOfWeek.of(2) is TUESDAY.
     */
    @Schema(example = "1", description = "Day the week should start with in scheduler or opening hours. 1 is monday, 2 is tuesday, ...")
    private Integer startingDay;

    @Schema(example = "300", description = "Lifetime of a queued session in the default queue")
    private Integer queueTimeout;
}
