/*
 * Presents one sink as a JSON body: its id, its name, whether a test tone plays, and a list of
 * short zone entries.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class SinkJson extends DirtyFieldJson {

    @Schema(description = "Sink ID", example = "112")
    private Integer id;

    @Schema(description = "Sink name", example = "sink 1")
    private String name;

    /**
     * Primitive boolean, so it reads false when incoming JSON omits it.
     */
    @Schema(description = "True when test tone is playing", example = "false")
    private boolean testToneIsPlaying;

    private List<ZoneShortJson> zones;
}
