/*
 * Bean for JSON describing one codec entry of an RTP profile. A null id marks a codec that is not
 * in the profile yet, and codec carries an enum constant name as text.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipport;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One audio codec of a SIP server's RTP profile. A codec without id is not in the profile yet.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MediaRtpProfileCodecJson {

    @Schema(description = "ID of the codec in the profile; empty for a codec not in the profile", example = "5")
    private Integer id;

    /** Name of an SdpERtpCodec constant. */
    @Schema(description = "Codec", example = "PCMA")
    private String codec;

    /**
     * Boxed Boolean, so null can occur besides true and false.
     */
    @Schema(description = "TRUE if the codec is used", example = "true")
    private Boolean enabled;

    /**
     * In the example, 8 is the static payload type that AudioCodecEnum gives to PCMA_MONO_8.
     */
    @Schema(description = "RTP payload type", example = "8")
    private Integer payloadType;
}
