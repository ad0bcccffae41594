/*
 * Maps each source category of one site to a short volume entry, as a JSON body; with enum keys,
 * Jackson by default writes the map as an object keyed by constant names.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class SiteVolumesJson extends DirtyFieldJson {

    @Schema(example = "1", description = "ID of site")
    private Integer siteId;

    @Schema(description = "Volumes for the source categories")
    private Map<NetspkEAamSourceCategory, CategoryVolumeShortJson> volumes;
}
