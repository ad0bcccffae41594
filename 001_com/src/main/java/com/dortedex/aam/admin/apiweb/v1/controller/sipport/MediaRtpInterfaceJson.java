/*
 * Bean for JSON holding the RTP UDP port range as two nullable Integers. The example range 30000
 * to 31999 spans 2000 ports, both ends included.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipport;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * UDP port range that a SIP server's RTP media uses.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MediaRtpInterfaceJson {

    @Schema(description = "Lowest UDP port", example = "30000")
    private Integer udpMin;

    @Schema(description = "Highest UDP port", example = "31999")
    private Integer udpMax;
}
