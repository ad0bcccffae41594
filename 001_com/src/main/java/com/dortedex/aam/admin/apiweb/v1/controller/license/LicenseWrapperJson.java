/*
 * Puts the licence content under a content property, the same shape DeliveredLicenseJson reads.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.license;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * The licence request that the server hands out to be licensed.
 */
@Getter
@Setter
public class LicenseWrapperJson {

    @Schema(description = "Licence content")
    private LicenseJson content;
}
