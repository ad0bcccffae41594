/*
 * Suggested SIP ports: tcpPort and udpPort share one value and tlsPort is the next one, so a
 * suggestion of 5060 gives 5060, 5060 and 5061. The constructor takes TCP, UDP and TLS in that
 * order.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Ports suggested for a new SIP server: one port for TCP and UDP and the next one for TLS.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SipServerPortsJson {

    @Schema(example = "5060", description = "TCP port")
    private Integer tcpPort;

    @Schema(example = "5060", description = "UDP port")
    private Integer udpPort;

    @Schema(example = "5061", description = "TLS port")
    private Integer tlsPort;
}
