/*
 * Short device row returned in the list from GET /sipMics. It has the same identity and status
 * fields as SipMicJson, without function slots or DirtyFieldJson, and adds the isChangeable flag.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SipMicShortJson {
    private String mac;
    private String name;
    private RegisteredEnum status;
    private String ipAddress;
    private Boolean isSipMic;
    /**
     * Present only in this list view; SipMicJson has no such field.
     */
    private Boolean isChangeable;
}
