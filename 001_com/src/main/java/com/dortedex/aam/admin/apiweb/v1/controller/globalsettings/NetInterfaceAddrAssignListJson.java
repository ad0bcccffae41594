/*
 * Wraps the assignments under the netInterfaceAddrList property. Each element pairs an address id
 * with a type id, and nothing here rejects two entries for one type.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Addresses to assign to a node, each under its type; the address a node has under a type is
 * replaced.
 */
@Getter
@Setter
@NoArgsConstructor
public class NetInterfaceAddrAssignListJson {

    @Schema(description = "Assignments")
    private List<NetInterfaceAddrAssignJson> netInterfaceAddrList;
}
