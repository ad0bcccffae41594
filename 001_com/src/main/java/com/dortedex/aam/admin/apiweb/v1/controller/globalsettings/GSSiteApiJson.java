/*
 * Serves as both the request and the response body for the site API settings. Jackson access rules
 * decide which fields appear in each direction.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Settings of the site (operational) API: whether it is enabled and the digest user it is
 * reached with. The password is only ever read, never written out.
 */
@Getter
@Setter
@NoArgsConstructor
public class GSSiteApiJson {

    @Schema(example = "true", description = "TRUE if the site API is enabled")
    private Boolean enabled;

    @Schema(example = "siteapi", description = "Username of the site API user")
    private String username;

    /**
     * WRITE_ONLY lets Jackson read the password from a request but skip it when serializing, and
     * the Schema access mode tells OpenAPI the same.
     */
    @Schema(description = "Password of the site API user (write only)", accessMode = Schema.AccessMode.WRITE_ONLY)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
}
