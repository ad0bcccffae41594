/*
 * Carries one RTP payload type setting as a JSON body: an id, the payload type number, a codec
 * that fixes channels and sample rate, a bit rate and a sample format. It inherits from
 * DirtyFieldJson, and Lombok supplies accessors and field-name constants.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.apiweb.v1.controller.source.AudioCodecEnum;

import cz.nn.netspeaker.common.gen.enums.MediaESampleFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants
@Getter
@Setter
public class RtpPayloadTypeJson extends DirtyFieldJson {

    @Schema(example = "3", description = "Unique identifier of payload type")
    private Integer id;

    /**
     * This class applies no range check, so a value outside 1 to 127 passes through unchanged.
     */
    @Schema(example = "125", description = "Payload types, prefered range is <96, 127> but in fact <1-127> is possible")
    private Integer payloadType;

    @Schema(description = "Type of codec including channels and sample rate")
    private AudioCodecEnum codecSetting;

    @Schema(example = "123", description = "Integer value in [bps]. Must be validated against selected codec")
    private Integer bitRate;

    @Schema(example = "S24", description = "Format")
    private MediaESampleFormat sampleFormat;

}
