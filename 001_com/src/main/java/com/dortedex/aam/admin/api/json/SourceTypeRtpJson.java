/*
 * Holds the RTP-specific settings nested under SourceJson.rtp, as a Lombok bean extending
 * DirtyFieldJson. Boxed fields stay null when not supplied. The two use flags are primitive, so
 * they default to false and never deserialise to null.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class SourceTypeRtpJson extends DirtyFieldJson {

    @Schema(description = "Maximum time of data drop out when source is pronounced as inactive", example = "4343")
    private Integer dropoutTime;
    @Schema(description = "UDP requested multicast group if valid IP address", example = "244.32.43.22")
    private String multicastIpAddr;
    /**
     * SourceJson.isValidPort requires this to be between 1 and 65535 whenever an RTP object is
     * present.
     */
    @Schema(description = "UDP listening port", example = "1234")
    private Integer listeningPort;
    @Schema(description = "Used for verification peer data stream if valid IP address", example = "11.20.10.20")
    private String originIpAddr;
    @Schema(description = "Used for verification peer UDP port of data stream if not 0", example = "2233")
    private Integer originPort;

    @Schema(description = "Nested RTP payload type JSON")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<RtpPayloadTypeJson> payloadTypes;

    @Schema(description = "Used for setting delay on RTP stream. Possible values 40-160 ms", example = "40")
    private Integer latency;
    @Schema(description = "Related to multicastIpAddr. When false then such address will not be used", example = "false")
    private boolean useMulticastIpAddr;
    @Schema(description = "Related to originIpAddr. When false then such address will not be used", example = "false")
    private boolean useOriginIpAddr;
    @Schema(description = "status of activity detector", example = "true")
    private Boolean activityDetectorEnabled;
}
