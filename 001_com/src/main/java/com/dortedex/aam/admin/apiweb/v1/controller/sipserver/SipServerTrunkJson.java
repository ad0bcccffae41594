/*
 * Carries one SIP trunk between the web API and its callers: the proxy and registrar endpoints,
 * the authentication and registration flags, the keepalive settings and the read-only status
 * strings. Lombok supplies the getters, setters, a no-arg constructor and the field-name
 * constants, and the class builds on DirtyFieldJson. Two @AssertTrue methods add checks across
 * fields, and Bean Validation runs them alongside the @Min constraint. @JsonIgnore keeps those
 * check methods out of the JSON.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipserver;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Min;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Sip server trunk DTO.
 *
 */
@Getter
@Setter
@NoArgsConstructor
@FieldNameConstants
public class SipServerTrunkJson extends DirtyFieldJson {

    @Schema(description = "ID of the trunk.", example = "13")
    Integer id;

    @Schema(description = "Trunk nice name.", example = "My trunk 13")
    String name;

    @Schema(description = "Address of the proxy server.", example = "sip.pbx.example")
    String proxyAddress;

    @Schema(description = "Port of the proxy server.", example = "5067")
    Integer proxyPort;

    @Schema(description = "Protocol for the proxy server (Values: UDP, TCP, TLS).", example = "UDP")
    SipEMsgTransport proxyTransport;

    /**
     * The JSON and Gson names are both pinned to isDefault so the two serializers agree; without
     * this, Jackson would take the name defaultAccount from the Lombok getter isDefaultAccount.
     */
    @Schema(description = "Flag, if the trunk is default for the SIP server.", example = "false")
    @JsonProperty("isDefault")
    @SerializedName("isDefault") 
    boolean defaultAccount;

    @Schema(description = "Flag, if the credentials are used.", example = "true")
    @JsonProperty("hasAuthentication")
	@SerializedName("hasAuthentication")
    boolean authentication;

    @Schema(description = "Username, may be null, if credentials are not used.", example = "my login 1")
    String login;

    @Schema(description = "Password is always null in the response.")
    String password;

    @Schema(description = "Flag, is the registrar server is used.", example = "true")
    @JsonProperty("hasRegistration")
	@SerializedName("hasRegistration")
    boolean registration;

    @Schema(description = "Interval that indicates how long the registration is valid.", example = "3600")
    Integer registrationExpiry;

    @Schema(description = "Interval to re-register after a registration failure", example = "30")
    Integer registrationRetrytout;
    
    @Schema(description = "User ID for the remote server.", example = "101")
    String remoteUserId;

    @Schema(description = "Address of the registrar server.", example = "sip.pbx.example")
    String registrarAddress;

    @Schema(description = "Port of the registrar server.", example = "5060")
    Integer registrarPort;

    @Schema(description = "Protocol for the registrar server (Values: UDP, TCP, TLS).", example = "UDP")
    SipEMsgTransport registrarTransport;
    
    /**
     * Marked read-only in the generated schema, so it is documented as a response value rather
     * than an input.
     */
    @Schema(description = "Status of the registration.", example = "200 OK", accessMode = Schema.AccessMode.READ_ONLY)
    String regStatus;

    @Schema(description = "Flag about enabling sending regular option packet to remote server to keep alive connection through NAT.", example = "false")
    Boolean connectionKeepaliveFlag;

    @Min(30)
    @Schema(description = "How often to send regular option packet to remote server to keep alive connection through NAT.", example = "false")
    Integer connectionKeepaliveTimeout;

    @Schema(description = "Response (status code) of option packet from remote SIP server",
            example = "200", accessMode = Schema.AccessMode.READ_ONLY)
    String connectionKeepAliveStatus;

    @Schema(description = "True, if trunk is disabled", example = "false")
    Boolean disabled;

    /**
     * Rejects a port outside 1 to 65535 on either endpoint and treats a null port as unset. A
     * proxyPort of 5067 passes, while 0 or 65536 returns false at the first check before the
     * registrar is looked at; a null registrarPort then yields true.
     */
    @JsonIgnore
    @AssertTrue(message = "Port must be in range <1, 65535>")
    public boolean isValidPort() {
        if (getProxyPort() != null && (getProxyPort() <= 0 || getProxyPort() >= 65536)) return false;
        return getRegistrarPort() == null || (getRegistrarPort() > 0 && getRegistrarPort() < 65536);
    }
    

    /**
     * Passes when the password is absent or has at most 165 characters, so a 166-character
     * password fails validation with the message above.
     */
    @JsonIgnore
    @AssertTrue(message = "Password length exceeds 165 characters")
    public boolean hasPasswordCorrectLength() {
    	return this.password == null || this.password.length() <= 165;
    }
    
    
}
