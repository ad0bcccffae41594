/*
 * Response bean that pairs the result of the last update check with the check period. Both are
 * enums, so by default Jackson writes each as its constant name, as the Schema examples show.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.AutoUpdateEPeriod;
import cz.nn.netspeaker.common.gen.enums.AutoUpdateEStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * State of the automatic update check and how often it runs.
 */
@Getter
@Setter
public class AutoUpdateStatus {

    @Schema(example = "ACTUAL", description = "Result of the last check. Possible values: NOT_CHECKED_YET, ACTUAL, DOWNLOADING, UPDATE_READY, ERROR")
    private AutoUpdateEStatus status;

    @Schema(example = "WEEKLY", description = "Check period. Possible values: DAILY, WEEKLY, MONTHLY, NEVER")
    private AutoUpdateEPeriod period;
}
