/*
 * Extends the shared session base type with a pre-buffer holdup and the nested WebSocket codec
 * settings.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AudioSessionWebEndpoint extends AudioSessionBaseType {
    @Schema(description = "Holdup time in ms of the pre-buffered audio. Defines latency of this session in ms.", example = "200", defaultValue = "200")
    private Integer holdup;

    @Schema(description = "Codecs of this WS session.")
    @Valid AudioSessionWSCodec codec;
}
