package com.dortedex.aam.admin.apiweb.v1.controller.sipport;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Media mediation of a SIP server's RTP port.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MediaRtpPortJson {

    /** Name of a MediaBRtpPortFlags constant. */
    @Schema(description = "Mediation type. Possible values: FULL_TRANSCODING, NET_TRANSCODING, SYMM_SEND", example = "SYMM_SEND")
    private String mediationType;
}
