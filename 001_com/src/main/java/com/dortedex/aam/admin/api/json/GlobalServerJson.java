/*
 * Server-wide setting for the multicast address range, with the address-type name as a read-only
 * label. Changed fields are tracked through DirtyFieldJson.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants
@Getter
@Setter
public class GlobalServerJson extends DirtyFieldJson {
    /**
     * Held as free text; nothing in this class parses or checks the range format.
     */
    @Schema(description = "Requested multicast range used by system. Examples: 239.0.0.0 - 239.0.0.100, 239.0.0.200 - 239.0.0.210, 239.0.0.255", example = "239.0.0.0-239.0.0.100")
    private String mcastRange;

    @Schema(description = "Read only. Unique name of logical address type.", example = "Streaming interface")
    private String addrTypeName;
}
