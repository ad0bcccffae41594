/*
 * Bean for JSON pairing a node with its list of NetInterfaceJson addresses. selectedInterfaceId
 * names one of those addresses by its interfaceId, and null means none is selected.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipport;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A node with its network interface addresses and the one selected for paging.
 */
@Getter
@Setter
@NoArgsConstructor
public class NodeIfaceJson {

    @Schema(description = "ID of node", example = "1")
    private Integer nodeId;

    @Schema(description = "Name of node", example = "AAM Server")
    private String nodeName;

    /**
     * The example value 3 matches the interfaceId example of NetInterfaceJson, so that address is
     * the selected one.
     */
    @Schema(description = "ID of the address selected for paging; empty when none is", example = "3")
    private Integer selectedInterfaceId;

    @Schema(description = "Addresses of the node")
    private List<NetInterfaceJson> netInterfaces;
}
