/*
 * Short device form used as the host device inside accessory payloads. It carries the zone id next
 * to the zone's path, built from PathElementJson entries.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A device named by MAC and name, with the physical zone its sink is in and that zone's path;
 * zoneId and path are null when the device is in no physical zone.
 */
@Getter
@Setter
public class DeviceShortJson {

    /**
     * A plain string; the example shows the lower-case, colon-separated form.
     */
    @Schema(example = "00:0a:95:9d:68:05", description = "MAC address of device")
    private String mac;

    @Schema(example = "Name5", description = "Name of device")
    private String name;

    @Schema(example = "3", description = "ID of physical zone of the device")
    private Integer zoneId;

    @Schema(description = "Path of the physical zone of the device")
    private List<PathElementJson> path;
}
