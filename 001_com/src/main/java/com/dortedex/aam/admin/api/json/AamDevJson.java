/*
 * Partial update for one device: name, output gain, enable flag and display profile. Every field
 * is a reference type, so a field left null stays null and the schema texts read that as not
 * changed.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.api.json.visualprofile.DeviceDisplayProfileJson;
import com.dortedex.aam.admin.validation.annotation.OutputGain;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class AamDevJson extends DirtyFieldJson {

    @Schema(example = "Name 1", description = "Custom name of device. When not populated it is not changed.")
    private String name;

    /**
     * The gain is in thousandths of the percent-like unit, so the example -100 is -0.1 and the
     * lower end -100000 is -100; required = false lets it be null.
     */
    @Schema(example = "-100", description = "Output gain of the speaker in percent (TV volume) like units in range < -100000, 0> * 1000. When not populated it is not changed.")
    @OutputGain(required = false)
    private Integer outputGain;

    @Schema(example = "true", description = "Enable or disable device.")
    private Boolean enable;

    /**
     * The nested profile has its own JSON type, and the schema text limits it to C1710 and C1720
     * devices.
     */
    @Schema(description = "Display configuration. Only for C1710 and C1720")
    private DeviceDisplayProfileJson displayProfile;
}
