/*
 * Carries the same id and name as NodeInstanceJson plus the assignment list. It reuses
 * NetInterfaceAddrAssignJson, so each entry gives an address id and its type id.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A node (server instance) with the addresses assigned to it.
 */
@Getter
@Setter
@NoArgsConstructor
public class NodeInfoJson {

    @Schema(description = "ID of node")
    private Integer id;

    @Schema(example = "AAM Server", description = "Name of node")
    private String name;

    @Schema(description = "Addresses assigned to the node by type")
    private List<NetInterfaceAddrAssignJson> netInterfaceAddrList;
}
