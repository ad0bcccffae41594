/*
 * Describes one SIP server's configuration as JSON: the domain, the TCP, UDP and TLS transports
 * with their ports, the TLS and SRTP settings, the registration expiry limits, the call duration
 * and the status. Validation works at two levels. Field constraints check port availability,
 * certificate existence and the expiry ranges, while the class-level @SipTls constraint and the
 * isValidPort check look at several fields together.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipserver;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.validation.annotation.CertExists;
import com.dortedex.aam.admin.validation.annotation.SipTls;
import com.dortedex.aam.admin.validation.annotation.TcpPortAvailable;
import com.dortedex.aam.admin.validation.annotation.UdpPortAvailable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.common.enums.Cdri3ENetTlsFltProtocol;
import cz.nn.common.enums.PsPortStateAttr;
import cz.nn.netspeaker.common.gen.enums.SwESdpSecurityMode;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * JSON SIP Server class.
 */
@Getter
@Setter
@FieldNameConstants
@SipTls
public class SipServerJson extends DirtyFieldJson {

    @Schema(description = "ID of SIP server", example = "13")
    Integer id;

    @Schema(description = "SIP server name.", example = "My SIP server 13")
    String name;

    @Schema(description = "URL address of the SIP user agent.", example = "sip-server.example")
    String domain;

    @Schema(description = "If authentication is required or not.", example = "true")
    boolean authRequired;

    @Schema(description = "If TCP is enabled.", example = "true")
    boolean tcpEnabled;

    @Schema(description = "TCP port.", example = "5060")
    @TcpPortAvailable(required = false)
    Integer tcpPort;

    @Schema(description = "If UDP is required.", example = "true")
    boolean udpEnabled;

    @Schema(description = "UDP port.", example = "5061")
    @UdpPortAvailable(required = false)
    Integer udpPort;

    @Schema(description = "If TLS is enabled.", example = "false")
    boolean tlsEnabled;

    @Schema(description = "Lowest TLS version allowed. Possible values: TLS_V1_2, TLS_V1_3", example = "TLS_V1_2")
    Cdri3ENetTlsFltProtocol tlsMinProtocol;

    /**
     * The TLS port is checked with the TCP availability constraint, the same one applied to
     * tcpPort.
     */
    @Schema(description = "TLS port.", example = "0")
    @TcpPortAvailable(required = false)
    Integer tlsPort;

    @Schema(description = "SRTP mode, Possible values: ENABLE, DEMAND, DISABLE", example = "DISABLE")
    SwESdpSecurityMode srtpMode;

    @Schema(description = "ID of certificate to be used by SIP server.", example = "0")
    @CertExists(required = false)
    Integer tlsCertid;

    @Schema(description = "Sets maximum call's duration in seconds. 0 means infinite.")
    Integer callDuration;

    @Schema(description = "Minimal registration expiry.", example = "30")
    @Min(30)
    @Max(86400)
    Integer registrarMinExpiry;

    @Schema(description = "Maximal registration expiry.", example = "3600")
    @Min(30)
    @Max(86400)
    Integer registrarMaxExpiry;

    @Schema(description = "SIP Server status. Supported values: OFF, CONFIG, READY, ERROR, ACTIVE", example = "OFF")
    PsPortStateAttr status;

    @Schema(description = "TRUE, if IP filtering is enabled")
    Boolean ipFilterEnabled;

    @JsonIgnore
    @AssertTrue(message = "Port must be in range <1, 65535>")
    public boolean isValidPort() {
        // A port is checked only when it is present, and a null port skips its check. For example,
        // udpPort 5060 passes, while 0 or 65536 fails, because the accepted range is 1 to 65535.
        if (udpPort != null && (udpPort <= 0 || udpPort >= 65536)) {
            return false;
        }
        if (tcpPort != null && (tcpPort <= 0 || tcpPort >= 65536)) {
            return false;
        }
        // The last check returns its result directly, so an object with all three ports null is
        // valid.
        return tlsPort == null || (tlsPort > 0 && tlsPort < 65536);
    }
}
