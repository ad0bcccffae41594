/*
 * Wraps the hardware bindings of one endpoint with dirty-field tracking.
 */
package com.dortedex.aam.admin.api.json;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class HwEndpointJson extends DirtyFieldJson {
    /**
     * Starts as an empty list, so a new instance serializes as [] rather than null.
     */
    List<MediaHwBindJson> hws = new ArrayList<>();
}
