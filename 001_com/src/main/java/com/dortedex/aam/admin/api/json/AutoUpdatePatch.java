/*
 * Request body that changes how often updates are checked. NotNull makes bean validation reject a
 * body without a period, so a patch cannot clear it.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.AutoUpdateEPeriod;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

/**
 * New period of the automatic update check.
 */
@Getter
@Setter
public class AutoUpdatePatch {

    @Schema(example = "WEEKLY", description = "Check period. Possible values: DAILY, WEEKLY, MONTHLY, NEVER")
    @NotNull
    private AutoUpdateEPeriod period;
}
