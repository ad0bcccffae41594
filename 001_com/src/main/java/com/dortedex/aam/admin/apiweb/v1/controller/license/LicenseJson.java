/*
 * One holder used for both directions, nested as content in LicenseWrapperJson and in
 * DeliveredLicenseJson. ignoreUnknown keeps extra entries from failing the read.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * Licence content: the server's name, the software and the machine id the licence is bound to.
 * A delivered licence carries the same content with licenseStatus; licenseStatus is read from a
 * licence but never written. Other entries of a delivered licence are not read.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseJson {

    @Schema(example = "AAM Server", description = "Name of the server")
    private String name;

    @Schema(description = "Software the licence is for")
    private String software;

    @Schema(description = "Machine id the licence is bound to")
    private String machineId;

    /**
     * Primitive, so a licence without this entry reads false; hidden keeps it out of the OpenAPI
     * schema.
     */
    @Schema(hidden = true)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private boolean licenseStatus;
}
