/*
 * Gain of one channel with optional bounds and a mute flag. Its Fields constants name the values a
 * partial update can mark dirty.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class GainJson extends DirtyFieldJson {
    private Integer currentGain;

    /**
     * minGain and maxGain are dropped from the JSON when null, while currentGain and mute are
     * always written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer minGain;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer maxGain;

    private NetspkEAamDefaultBool mute;
}
