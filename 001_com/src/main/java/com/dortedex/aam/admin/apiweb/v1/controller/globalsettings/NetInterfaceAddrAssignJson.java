/*
 * Links two ids. The all-args constructor takes netInterfaceAddrId first and
 * netInterfaceAddrTypeId second, in field order, so reordering the fields would silently swap the
 * constructor arguments.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Assignment of a network interface address to an address type on a node.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NetInterfaceAddrAssignJson {

    @Schema(description = "ID of network interface address")
    private Integer netInterfaceAddrId;

    @Schema(description = "ID of network interface address type")
    private Integer netInterfaceAddrTypeId;
}
