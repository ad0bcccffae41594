/*
 * Display profile for the global default. It holds the shared display settings plus a count
 * reported to clients and a flag that clients send to force the default onto devices that override
 * it.
 */
package com.dortedex.aam.admin.api.json.visualprofile;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Class for global display profile JSON
 */
@Getter
@Setter
@FieldNameConstants
@NoArgsConstructor
public class GlobalDisplayProfileJson extends DisplayProfileJson {

    @Schema(description = "Number of device with overridden default display profile.",
            accessMode = Schema.AccessMode.READ_ONLY)
    private Long overriddenCount;

    /**
     * The READ_ONLY and WRITE_ONLY access modes only shape the generated API documentation and do
     * not stop Jackson from reading or writing either field. NON_NULL omits this flag from
     * serialized output while it is null.
     */
    @Schema(description = "If set to true. All devices with overridden default display profiles will be forced to use default one.",
            accessMode = Schema.AccessMode.WRITE_ONLY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean forceToAllDevices;
}
