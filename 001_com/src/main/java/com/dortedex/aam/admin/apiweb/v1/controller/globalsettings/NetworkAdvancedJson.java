/*
 * Bean grouping bonjour and PTP settings.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;

import jakarta.validation.Valid;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class NetworkAdvancedJson extends DirtyFieldJson {

    private BonjourJson bonjour;

    @Valid
    private PtpJson ptp;

}
