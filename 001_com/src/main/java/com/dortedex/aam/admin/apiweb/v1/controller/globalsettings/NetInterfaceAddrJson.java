/*
 * Flat view of one address: its ids are boxed and may be null, while valid is primitive and reads
 * false until set.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An address of a network interface of a node.
 */
@Getter
@Setter
@NoArgsConstructor
public class NetInterfaceAddrJson {

    @Schema(description = "ID of network interface address")
    private Integer netInterfaceAddrId;

    @Schema(example = "192.0.2.10", description = "IP address")
    private String ipAddress;

    @Schema(example = "Ethernet", description = "Name of the network interface")
    private String netInterfaceName;

    @Schema(description = "ID of node")
    private Integer nodeId;

    /**
     * Lombok generates isValid for this primitive boolean; Jackson still names the property valid.
     */
    @Schema(example = "true", description = "TRUE if the network interface is valid")
    private boolean valid;
}
