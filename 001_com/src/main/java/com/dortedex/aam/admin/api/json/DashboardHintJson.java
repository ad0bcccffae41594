/*
 * Dashboard answer made of independent flags, each true while one setup step is still to be done.
 * The flags are primitive booleans, so an unset flag is written as false.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * Hints of the dashboard: which first steps of the setup are still missing.
 */
@Getter
@Setter
public class DashboardHintJson {
    /**
     * Lombok names the getter isNoPhysicalZonesCreated, and Jackson derives the JSON name
     * noPhysicalZonesCreated from it.
     */
    @Schema(description = "True if no physical zone is created (the root zone does not count).")
    private boolean noPhysicalZonesCreated;
    @Schema(description = "True if no content zone is created.")
    private boolean noContentZoneCreated;
    @Schema(description = "True if a node streams on no selected network interface.")
    private boolean noNetworkInterfaceSelected;
    @Schema(description = "True if no device is assigned to a zone.")
    private boolean noAssignedDevices;
    @Schema(description = "True if no music source is created.")
    private boolean noMusicSourcesCreated;
}
