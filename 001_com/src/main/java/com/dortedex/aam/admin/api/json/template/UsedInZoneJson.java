/*
 * Pairs a zone with the period during which a template applies there, and serves as a read-only
 * entry of TemplateJson.usedInZones.
 */
package com.dortedex.aam.admin.api.json.template;

import com.dortedex.aam.admin.api.json.ZoneShortFlatJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.PeriodSchedulerJson;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * There is no equality override here, so two entries are equal only when they are the same object.
 */
@Getter
@Setter
@NoArgsConstructor
public class UsedInZoneJson {

    @Schema(description = "Interval when the template is used.")
    PeriodSchedulerJson interval;

    @Schema(description = "Zone where the template is used.")
    ZoneShortFlatJson zone;

}
