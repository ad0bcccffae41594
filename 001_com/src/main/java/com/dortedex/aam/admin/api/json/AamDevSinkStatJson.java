/*
 * Stream a sink is listening to: a name that can be absent, and the multicast address, port and
 * gain.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class AamDevSinkStatJson extends DirtyFieldJson {

    /**
     * It can be null when the playing source cannot be detected.
     */
    @Schema(example = "Stream 1", description = "Name of device sink. It’s optional because there are cases when concrete playing source can’t be detected.")
    private String name;

    @Schema(example = "1.2.3.4", description = "Multicast IP address the sink is listening on")
    private String ipAddress;

    @Schema(example = "2233", description = "Multicast port the sink is listening on")
    private Integer port;

    @Schema(example = "-1000", description = "Gain")
    private Integer gain;
}
