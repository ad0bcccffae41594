/*
 * Carries one accessory between the admin API and its clients as a mutable bean. Lombok generates
 * the getters and setters that Jackson uses to read and write the JSON, and the Schema annotations
 * only shape the OpenAPI description. It nests short forms of a zone, a volume control and a host
 * device rather than their full objects.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * An accessory with its state and assignments: destination is the CONTENT zone it is bound to and
 * volumeControl the VOLUME zone; either is null when there is no such bind.
 */
@Getter
@Setter
public class AccessoryJson {

    @Schema(example = "5", description = "Id of accessory.")
    private Integer id;

    @Schema(example = "Volume knob", description = "Name of accessory")
    private String name;

    @Schema(description = "State of accessory")
    private NetspkEAamAccessoryState status;

    @Schema(description = "Type of accessory")
    private NetspkEAamAccessoryType type;

    @Schema(description = "Serial number of accessory")
    private String serialNumber;

    /**
     * A Boolean, not a boolean, so an absent value stays null instead of becoming false.
     */
    @Schema(example = "true", description = "Accessory enabled/disabled")
    private Boolean enabled;

    @Schema(description = "Assigned destination (content zone)")
    private ZoneShortJson destination;

    @Schema(description = "Assigned volume control")
    private VolumeControlShortJson volumeControl;

    @Schema(description = "Device the accessory is connected to")
    private DeviceShortJson accessoryHostDevice;
}
