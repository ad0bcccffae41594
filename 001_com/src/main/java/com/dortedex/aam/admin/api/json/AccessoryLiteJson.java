/*
 * Short reference to an accessory: its id and a name marked read-only.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AccessoryLiteJson {

    @Schema(example = "5", description = "Id of accessory.")
    private Integer id;

    /**
     * READ_ONLY only marks the name as output-only in the OpenAPI schema.
     */
    @Schema(example = "Ema Korva", description = "Name of accessory", accessMode = Schema.AccessMode.READ_ONLY)
    private String name;
}
