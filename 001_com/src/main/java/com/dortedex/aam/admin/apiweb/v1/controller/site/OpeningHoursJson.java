/*
 * Holds one weekly opening-hours definition: a name, the first day of the week and one
 * OpeningHoursDayJson per weekday, exchanged by the opening-hours endpoints for both the site and
 * the zones.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.site;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Object representation for opening hours.
 *
 */
@Getter
@Setter
@FieldNameConstants
public class OpeningHoursJson extends DirtyFieldJson {

    @Schema(description = "A name of these opening hours")
    private String name;

    /**
     * No constraint limits this value, so null or numbers outside the weekday range bind without
     * error here.
     */
    @Schema(description = "Day the week should start with in scheduler or opening hours. 1 is monday, 2 is tuesday, ...")
    private Integer startingDay;

    /**
     * Each day field may be null, since nothing here requires it.
     */
    @Schema(description = "Monday")
    private OpeningHoursDayJson monday;

    @Schema(description = "Tuesday")
    private OpeningHoursDayJson tuesday;

    @Schema(description = "Wednesday")
    private OpeningHoursDayJson wednesday;

    @Schema(description = "Thursday")
    private OpeningHoursDayJson thursday;

    @Schema(description = "Friday")
    private OpeningHoursDayJson friday;

    @Schema(description = "Saturday")
    private OpeningHoursDayJson saturday;

    @Schema(description = "Sunday")
    private OpeningHoursDayJson sunday;
}
