/*
 * Exposes a zone's per-category volumes over REST under /webapi/v1. It offers one read that wraps
 * the service's volume list, and two writes that set or reset the volume of one source category in
 * one zone. Each handler only passes its path values and request body to the single
 * ZoneVolumeService and keeps no state of its own. Access is checked per method by the Authorize
 * annotation: read permission for listing, and write permission for both changes. Both writes also
 * carry a ConfigurationLog annotation that marks them as a zone volume change.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.zone;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.CategoryVolumeJson;
import com.dortedex.aam.admin.api.json.ResetVolumeJson;
import com.dortedex.aam.admin.api.json.ZoneVolumesJson;
import com.dortedex.aam.admin.service.ZoneVolumeService;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Zone volumes REST controller.
 */
@Tag(
        name = "Zone volumes",
        description = "        Zone volumes resource is used to get or modify category volumes in a physical zone.\n\n                             There are the following source categories:\n\n                             * ANY (for compatibility, should not be used)\n                             * MUSIC\n                             * ADVERTISEMENT\n                             * ANNOUNCEMENT\n                             * PAGING\n"
)
@RestController
@RequestMapping("/webapi/v1")
public class ZoneVolumeController {
    /**
     * Sole collaborator, set once through the constructor; every handler here delegates its work
     * to it.
     */
    private final ZoneVolumeService volumeService;

    public ZoneVolumeController(ZoneVolumeService volumeService) {
        this.volumeService = volumeService;
    }


    /**
     * The authorization aspect only checks methods that carry Authorize directly, so this
     * annotation must stay on the method itself; a caller without the read permission gets a
     * forbidden error before the body runs.
     */
    @Authorize(SecEPermission.AAM_ZONE_READ)
    @GetMapping(
            value = "zones/{zoneId}/volumes",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "List volumes",
            description = "A GET request to list volume in zone."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = {@Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))})
    })
    public SingleWrapper<ZoneVolumesJson> listVolumes(@Parameter(description = "ID of zone") @PathVariable int zoneId) {
        // Wraps the service result in SingleWrapper through a raw constructor, so the response
        // body is that wrapper rather than the bare ZoneVolumesJson.
        return new SingleWrapper(volumeService.listVolumes(zoneId));
    }

    /**
     * Needs the write permission. The category path segment is bound to the
     * NetspkEAamSourceCategory constant of the same name, so a PUT to zones/3/volumes/MUSIC
     * updates the MUSIC volume of zone 3.
     */
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @PutMapping(
            value = "zones/{zoneId}/volumes/{category}",
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Update volume for category",
            description = "A PUT request to update volume in zone for given category."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = {@Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))})
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, specificEventType = NetspkEAamConfigLogType.VOLUMES_CHANGE)
    public void updateVolume(
            @Parameter(description = "ID of zone") @PathVariable int zoneId,
            @Parameter(description = "Category of source") @PathVariable NetspkEAamSourceCategory category,
            @RequestBody CategoryVolumeJson volume) {
        // Returns nothing, so the client gets the 204 set by ResponseStatus when the service call
        // completes without throwing.
        volumeService.updateVolume(zoneId, category, volume);
    }

    /**
     * Same path shape and permission as the update with /reset appended; the body is a
     * ResetVolumeJson instead of a volume value, and the change is logged under the same config
     * log type.
     */
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @PutMapping(
            value = "zones/{zoneId}/volumes/{category}/reset",
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Reset volume for category",
            description = "A PUT request to reset volume in zone for given category."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = {@Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))})
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, specificEventType = NetspkEAamConfigLogType.VOLUMES_CHANGE)
    public void resetVolume(
            @Parameter(description = "ID of zone") @PathVariable int zoneId,
            @Parameter(description = "Category of source") @PathVariable NetspkEAamSourceCategory category,
            @RequestBody ResetVolumeJson resetVolumeJson) {
        // Delegates to resetCurrentVolume, passing the request body through unchanged along with
        // the zone and category.
        volumeService.resetCurrentVolume(zoneId, category, resetVolumeJson);
    }
}
