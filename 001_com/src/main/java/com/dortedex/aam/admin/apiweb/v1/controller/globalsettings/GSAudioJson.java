/*
 * Bean carrying global audio settings: TCP and TLS listeners with ports and certificate, stream
 * encryption, TTL, and nested multicast and port ranges.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
@NoArgsConstructor
public class GSAudioJson extends DirtyFieldJson {

    private Boolean tcpEnabled;

    private Boolean tlsEnabled;

    private Integer tcpPort;

    private Integer tlsPort;

    private Integer certId;

    private Integer audioProfile;

    private Boolean streamEncryptEnabled;

    /**
     * Checked only under bean validation; a null port passes.
     */
    @Min(1024)
    @Max(65535)
    private Integer outStreamPort;

    private Integer ttl;

    /**
     * Keeps the JSON key mCastRange rather than the getter-derived mcastRange.
     */
    @JsonProperty("mCastRange")
    private MCastRangeJson mCastRange;

    private PortRangeJson portRange;

}
