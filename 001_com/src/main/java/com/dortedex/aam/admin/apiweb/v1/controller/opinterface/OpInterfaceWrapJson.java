/*
 * Response wrapper listing the active web sources together with the zones, sinks and paging zones
 * currently in use. Sets are used for the id collections, so each id appears at most once.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.opinterface;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OpInterfaceWrapJson {

    @Schema(description = "List of active websources")
    private List<OpInterfaceJson> opInterfaces;

    @Schema(description = "List of IDs of busy zones")
    private Set<Integer> busyZones;

    @Schema(description = "List of IDs of busy sinks")
    private Set<Integer> busySinks;

    @Schema(description = "List of IDs of PAGING zones with active sessions")
    private Set<Integer> activePagingZones;
}
