/*
 * Physical zone reference used with volume controls. It carries the zone's path as PathElementJson
 * entries beside its id and name.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A physical zone bound to a volume control, with its path. Only the id is read on input.
 */
@Getter
@Setter
public class ZoneBriefJson {

    @Schema(example = "3", description = "ID of physical zone")
    private Integer id;

    @Schema(example = "Hall", description = "Name of zone. Readonly property.", accessMode = Schema.AccessMode.READ_ONLY)
    private String name;

    /**
     * Lists only the zones above this one; unlike DeviceGroupJson.path, it does not start with the
     * zone itself.
     */
    @Schema(description = "Physical zones above this zone. Readonly property.", accessMode = Schema.AccessMode.READ_ONLY)
    private List<PathElementJson> path;
}
