/*
 * Composes two other holders rather than flattening them, so the JSON nests the address object
 * beside an array of type objects.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A network interface address with the types it is assigned to.
 */
@Getter
@Setter
@NoArgsConstructor
public class NetInterfaceAddrFullJson {

    @Schema(description = "Network interface address")
    private NetInterfaceAddrJson netInterfaceAddr;

    @Schema(description = "Types the address is assigned to")
    private List<NetInterfaceAddrTypeJson> netInterfaceAddrTypes;
}
