/*
 * Groups a SIP server's media settings for JSON: the RTP port range, the codec list and the SRTP
 * mode, each a separate nullable part.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipserver;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpCodecsJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpInterfaceJson;

import cz.nn.netspeaker.common.gen.enums.SwESdpSecurityMode;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Media settings of a SIP server. On update a null part leaves that setting as stored.
 */
@Getter
@Setter
@NoArgsConstructor
public class MediaJson {

    @Schema(description = "UDP port range of RTP media")
    private MediaRtpInterfaceJson rtpInterface;

    @Schema(description = "Audio codecs")
    private MediaRtpCodecsJson rtpCodecs;

    /**
     * Typed as the SwESdpSecurityMode enum itself, unlike the codec and mediation fields
     * elsewhere, which carry constant names as strings.
     */
    @Schema(description = "SRTP mode, Possible values: ENABLE, DEMAND, DISABLE", example = "DISABLE")
    private SwESdpSecurityMode srtpMode;
}
