/*
 * One entry of a content zone's deviceGroups list, pairing a physical path with the device sinks
 * under it.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Devices of a content zone that lie on one physical path. The path starts with the physical zone
 * the devices' sinks are in, followed by its physical ancestors.
 */
@Getter
@Setter
public class DeviceGroupJson {

    @Schema(description = "Physical path, starting with the zone the devices are in")
    private List<IndividualPathJson> path;

    @Schema(description = "Devices of the content zone on this path")
    private List<IndividualDevicesJson> devices;

    /**
     * Counts every device of that physical zone, not only those of the content zone, so it can
     * exceed the size of devices.
     */
    @Schema(example = "12", description = "Number of all devices in the first physical zone of the path")
    private int totalDevicesInPhysZone;
}
