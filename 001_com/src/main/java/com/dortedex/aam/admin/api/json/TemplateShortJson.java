/*
 * Short template form built on DirtyFieldJson. Lombok generates the accessors, and callSuper false
 * keeps the superclass out of equals and hashCode.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A template named by id, name and the category of sources it schedules. Equality covers these
 * three fields and leaves out the dirty-field marks.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
public class TemplateShortJson extends DirtyFieldJson {

    /**
     * A Long and read only; READ_ONLY affects only the OpenAPI description, not binding.
     */
    @Schema(example = "4", description = "ID of template", accessMode = Schema.AccessMode.READ_ONLY)
    private Long id;

    /**
     * REQUIRED is for the OpenAPI description only; no validation annotation here rejects a
     * missing name or type.
     */
    @Schema(example = "Weekday music", description = "Name of template", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;

    @Schema(example = "MUSIC", description = "Category of sources the template schedules", requiredMode = Schema.RequiredMode.REQUIRED)
    private NetspkEAamSourceCategory type;
}
