/*
 * Short accessory form nested in volume control payloads, with Lombok getters and setters. The
 * READ_ONLY marks on name, serial number, state and host device tell the OpenAPI description that
 * the server fills these fields.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryState;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * An accessory assigned to a volume control. Only the id is read on input.
 */
@Getter
@Setter
public class AccessoryShortJson {

    /**
     * The one field that identifies the accessory when a client sends this object.
     */
    @Schema(example = "5", description = "Id of accessory.")
    private Integer id;

    @Schema(example = "Volume knob", description = "Name of accessory", accessMode = Schema.AccessMode.READ_ONLY)
    private String name;

    @Schema(description = "Serial number of accessory", accessMode = Schema.AccessMode.READ_ONLY)
    private String serialNumber;

    @Schema(description = "State of accessory", accessMode = Schema.AccessMode.READ_ONLY)
    private NetspkEAamAccessoryState status;

    @Schema(description = "Device the accessory is connected to", accessMode = Schema.AccessMode.READ_ONLY)
    private DeviceShortJson accessoryHostDevice;
}
