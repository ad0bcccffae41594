/*
 * Entry of DeviceGroupJson.devices naming one device sink; a device with several sinks in the
 * group appears once for each sink.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * One sink of a device in a device group.
 */
@Getter
@Setter
public class IndividualDevicesJson {

    @Schema(example = "Name5", description = "Name of device")
    private String name;

    @Schema(example = "00:0a:95:9d:68:05", description = "MAC address of device")
    private String mac;

    /**
     * A primitive int, so an unset sink id is sent as 0.
     */
    @Schema(example = "7", description = "ID of sink")
    private int sinkId;
}
