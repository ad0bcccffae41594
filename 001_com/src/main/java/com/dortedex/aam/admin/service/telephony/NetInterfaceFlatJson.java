/*
 * A plain data holder with Lombok getters and setters; the Schema descriptions document each field
 * in the OpenAPI output. It carries the ids and names of a node and its interface together with
 * the address as one flat record.
 */
package com.dortedex.aam.admin.service.telephony;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * A network interface address of a node, flattened with the names of its node and interface.
 */
@Getter
@Setter
public class NetInterfaceFlatJson {

    @Schema(description = "ID of the network interface address")
    private Integer netInterfaceAddrId;

    @Schema(description = "ID of the node")
    private Integer nodeId;

    @Schema(description = "Name of the node")
    private String nodeName;

    @Schema(description = "Name of the network interface")
    private String itfName;

    @Schema(description = "IP address")
    private String ipAddress;
}
