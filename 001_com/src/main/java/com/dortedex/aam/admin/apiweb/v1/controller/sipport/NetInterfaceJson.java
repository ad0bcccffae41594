/*
 * Bean for JSON describing one address of a node's network interface. Its interfaceId is the value
 * that NodeIfaceJson.selectedInterfaceId refers to.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipport;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A network interface address of a node.
 */
@Getter
@Setter
@NoArgsConstructor
public class NetInterfaceJson {

    @Schema(description = "ID of network interface address", example = "3")
    private Integer interfaceId;

    @Schema(description = "IP address", example = "192.0.2.10")
    private String ipAddress;

    @Schema(description = "Name of the network interface", example = "Ethernet")
    private String name;
}
