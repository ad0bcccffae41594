/*
 * Carries one SIP server client account as JSON between the web API and its callers. Lombok
 * generates its accessors and field-name constants, and the class-level @SipClientCreate
 * constraint checks the object as a whole.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipserver;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.validation.annotation.SipClientCreate;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * SIP Server client class.
 */
@Getter
@Setter
@FieldNameConstants
@SipClientCreate
public class SipServerClientJson extends DirtyFieldJson {

    @Schema(description = "ID of the client.", example = "133")
    Integer id;

    @Schema(description = "Client nice name.", example = "client 133")
    String name;

    @Schema(description = "User ID of the client.", example = "010133")
    String userId;

    @Schema(description = "Client\u2019s username for login.", example = "login1")
    String login;

    /**
     * The Java field is passwordChange, but JSON reads and writes it under the name
     * changePassword, so renaming the field leaves the API unchanged.
     */
    @Schema(description = "Always false.", example = "false")
    @JsonProperty("changePassword")
    boolean passwordChange;

    /**
     * The schema documents the password as always null, so responses carry no password value.
     */
    @Schema(description = "Always null.")
    String password;

    @Schema(description = "Registration info or null, if the client is not registered.")
    String registeredInfo;

    @Schema(description = "True, if client is disabled", example = "false")
    boolean disabled;
}
