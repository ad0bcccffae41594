/*
 * JSON model of one SIP mic function slot, used inside SipMicJson. It records the function's type,
 * the target zone and source, an optional library item, a priority group and an enabled flag. It
 * extends DirtyFieldJson and generates name constants with @FieldNameConstants.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants
@Getter
@Setter
@NoArgsConstructor
public class SipMicFuncJson extends DirtyFieldJson {
    private String name;
    private SipMicFuncType type;
    private Integer zoneId;
    private Integer sourceId;
    private LibraryItemJson libraryItem;
    private SourcePriorityGroup priority;
    /**
     * Lombok names the Boolean getter getEnabled, so Jackson would use "enabled". This annotation
     * makes the JSON key "isEnabled".
     */
    @JsonProperty("isEnabled")
    private Boolean enabled;
}
