/*
 * Full JSON view of one SIP mic device, returned by GET /sipMics/{mac} and accepted as the body of
 * both PUT and PATCH. Besides identity and status fields, it holds exactly twelve function slots,
 * func1 to func12. The slot number matches the {number} path segment of the per-slot delete
 * endpoint. Each slot carries @SipMicFuncZoneExists, which is enforced only where the object is
 * validated, as in the PUT handler's @Valid body.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.validation.annotation.SipMicFuncZoneExists;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants
@Getter
@Setter
@NoArgsConstructor
public class SipMicJson extends DirtyFieldJson {
    /**
     * The endpoints take the device MAC from the URL path. This body field is passed along with
     * the object, not used to pick the device.
     */
    private String mac;
    private String name;
    private RegisteredEnum status;
    private String ipAddress;
    private Boolean isSipMic;

    @SipMicFuncZoneExists
    private SipMicFuncJson func1;
    @SipMicFuncZoneExists
    private SipMicFuncJson func2;
    @SipMicFuncZoneExists
    private SipMicFuncJson func3;
    @SipMicFuncZoneExists
    private SipMicFuncJson func4;
    @SipMicFuncZoneExists
    private SipMicFuncJson func5;
    @SipMicFuncZoneExists
    private SipMicFuncJson func6;
    @SipMicFuncZoneExists
    private SipMicFuncJson func7;
    @SipMicFuncZoneExists
    private SipMicFuncJson func8;
    @SipMicFuncZoneExists
    private SipMicFuncJson func9;
    @SipMicFuncZoneExists
    private SipMicFuncJson func10;
    @SipMicFuncZoneExists
    private SipMicFuncJson func11;
    @SipMicFuncZoneExists
    private SipMicFuncJson func12;
}
