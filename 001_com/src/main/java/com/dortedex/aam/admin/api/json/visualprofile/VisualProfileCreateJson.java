/*
 * Minimal body for creating a visual profile, with a required name and an optional description.
 */
package com.dortedex.aam.admin.api.json.visualprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Class for visual profile JSON with fields used when creating
 */
@Getter
@Setter
@NoArgsConstructor
public class VisualProfileCreateJson {
    /**
     * NotEmpty rejects null and the empty string but accepts whitespace such as a single space. No
     * length limit is declared here.
     */
    @NotEmpty
    @Schema(description = "Name of visual profile", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;

    @Schema(description = "Description of visual profile", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    private String description;
}
