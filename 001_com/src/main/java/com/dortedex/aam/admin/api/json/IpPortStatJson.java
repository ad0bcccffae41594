/*
 * Row of the port usage list. The all-args constructor takes id, node, address, protocol, port,
 * range, own flag and update time in field order.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A port in use: a row of the port statistics, or a port that the configuration holds, which
 * carries only protocol and port.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class IpPortStatJson {

    /**
     * Null for a port taken from the configuration rather than from the statistics, and so are
     * nodeId, addrId, range, own and update.
     */
    @Schema(example = "1", description = "ID of the statistics row")
    private Integer id;

    @Schema(example = "1", description = "ID of node")
    private Integer nodeId;

    @Schema(example = "2", description = "ID of the address the port is bound to")
    private Integer addrId;

    @Schema(example = "17", description = "IP protocol number (6 TCP, 17 UDP)")
    private Integer protocol;

    @Schema(example = "5060", description = "Port")
    private Integer port;

    /**
     * Counts ports from port upward, so port 5060 with range 3 covers 5060, 5061 and 5062.
     */
    @Schema(example = "1", description = "Number of ports from port on")
    private Integer range;

    @Schema(example = "true", description = "TRUE if the port is used by this program")
    private Boolean own;

    @Schema(description = "When the port was last seen")
    private LocalDateTime update;
}
