/*
 * Reports one conflicting port in a port-check answer. The all-args constructor takes port, owner
 * kind and owner id in field order, so reordering the fields changes its signature.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPortOwner;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A port already used by another owner, that a requested port or range runs into.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ClashPortJson {

    @Schema(example = "5060", description = "Port in use")
    private Integer port;

    @Schema(example = "SIP", description = "Kind of owner of the port")
    private NetspkEAamPortOwner portOwner;

    @Schema(example = "3", description = "ID of owner of the port")
    private Integer ownerId;
}
