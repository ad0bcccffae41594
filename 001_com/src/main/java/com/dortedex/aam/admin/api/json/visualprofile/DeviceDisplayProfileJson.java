/*
 * Request and response shape for a single device's display profile. It carries every display
 * setting and validation rule of DisplayProfileJson and adds only a nullable override flag, which
 * has no constraint.
 */
package com.dortedex.aam.admin.api.json.visualprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Class for Device display profile JSON
 */
@Getter
@Setter
@FieldNameConstants
@NoArgsConstructor
public class DeviceDisplayProfileJson extends DisplayProfileJson {

    @Schema(description = "True if profile from device should be used instead of default one.")
    private Boolean overrideDefault;
}
