/*
 * The Bean Validation annotations apply only when the object is validated, for example through
 * @Valid. They bound each end to 1..65535 but do not check that startPort is at most endPort.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Range of ports, from start to end inclusive.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PortRangeJson {

    @Schema(example = "5000", description = "First port")
    @NotNull
    @Min(1)
    @Max(65535)
    private Integer startPort;

    @Schema(example = "5009", description = "Last port")
    @NotNull
    @Min(1)
    @Max(65535)
    private Integer endPort;
}
