/*
 * Entry of DeviceGroupJson.path. The first entry is the zone that holds the devices, and later
 * entries go up through its ancestors.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * One physical zone of a device group's path.
 */
@Getter
@Setter
public class IndividualPathJson {

    @Schema(example = "3", description = "ID of physical zone")
    private Integer zoneId;

    @Schema(example = "Hall", description = "Name of physical zone")
    private String name;
}
