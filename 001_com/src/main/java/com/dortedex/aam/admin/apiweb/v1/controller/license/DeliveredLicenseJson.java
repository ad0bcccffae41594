/*
 * Jackson reads the content object into LicenseJson, which in turn accepts licenseStatus from it;
 * without a content entry the field stays null.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A licence file as delivered (JSON form). Only its content is read; entries beside it are
 * ignored.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeliveredLicenseJson {

    private LicenseJson content;
}
