/*
 * Describes a network stream source: its URL, its buffer length in seconds, its quality and
 * bitrate, and whether it has already played.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.MediaEQuality;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class NetSourceJson extends DirtyFieldJson {
    @Schema(example = "https://host.com/stream", description = "URL of stream to play")
    private String url;
    @Schema(description = "Buffer size in seconds. It also means how much the stream is late [s]")
    private Integer buffer;
    @Schema(description = "Quality of stream")
    private MediaEQuality quality;
    /**
     * This is a primitive boolean, so it is false when omitted, unlike the Integer buffer and
     * bitrate fields, which stay null.
     */
    @Schema(description = "True when such stream has already played")
    private boolean played;
    @Schema(description = "Bit rate [kbps] of radio stream")
    private Integer bitrate;
}
