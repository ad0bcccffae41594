/*
 * Carries a site's id, optional name, and its muted and enabled states, as a JSON body.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class SiteJson extends DirtyFieldJson {

    @Schema(example = "1", description = "ID of site")
    private Integer id;

    @Schema(example = "Name1", description = "Name of site (optional)")
    private String name;

    /**
     * A three-valued enum rather than Boolean, so DEFAULT stays a distinct state next to TRUE and
     * FALSE.
     */
    @Schema(example = "TRUE", description = "Returns whether site is muted, possible values: DEFAULT, FALSE, TRUE")
    private NetspkEAamDefaultBool muted;

    @Schema(example = "TRUE", description = "Returns whether site is enabled, possible values: DEFAULT, FALSE, TRUE")
    private NetspkEAamDefaultBool enabled;
}
