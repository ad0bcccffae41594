/*
 * Exposes volume controllers as REST endpoints under /api/v1.1/volumeControllers, and each method
 * delegates straight to VolumeControllerService. Beyond routing, the methods add only
 * authorization and OpenAPI documentation. Two GET endpoints read controllers, a PATCH sets
 * absolute volume and mute, and two POSTs apply a relative volume change or flip the mute state.
 * Every endpoint requires AAM_MUTE_API, and the three writes are also marked with
 * @ConfigurationLog as AAM_ZONE update events. Errors such as not-found, out-of-range volume and
 * disabled mute are raised by the service as AxisErrorException.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The explicit value "VolumeControllersControllerApi" becomes the Spring bean name instead of the
 * default derived from the class name.
 */
@RestController("VolumeControllersControllerApi")
@RequestMapping(value = "/api/v1.1/volumeControllers")
@Tag(name = "Volume controllers", description = "A volume controller offsets the volume of a set of content classes in whole or parts of the audio site. The volume controllers are typically created during installation and setup, these endpoints are used to interact with already created volume controllers.")
@RequiredArgsConstructor
public class VolumeControllersController {

    /**
     * This is the only collaborator. It is injected through the constructor that Lombok generates
     * for final fields.
     */
    private final VolumeControllerService volumeControllerService;

    /**
     * The same AAM_MUTE_API permission guards plain reads and volume changes alike, not only
     * muting.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(summary = "Get all volume controllers.", description = "Get all available volume controllers. With a volume controller you can mute or adjust the volume.")
    @GetMapping(produces = "application/json")
    @ApiResponses({
            // The ApiResponses entries only describe outcomes for the generated OpenAPI document
            // and do not change what the method returns.
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public List<VolumeController> getVolumeControllers() {
        // The service result is passed through unchanged, including null when the zone DAO returns
        // no list.
        return volumeControllerService.getAll();
    }

    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(summary = "Get a specific volume controller.", description = "Returns a specific volume controller identified by an id.")
    @GetMapping(value = "{volumeControllerId}", produces = "application/json")
    @ApiResponses({
            // The documented 404 comes from the service's not-found check, which also matches ids
            // of zones whose type is not VOLUME.
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Volume controller not found",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public VolumeController getOneVolumeController(@PathVariable @Valid @Schema(description = "The id of the volume controller to get.") Integer volumeControllerId) {
        // Unlike the write endpoints, this id is bound as an Integer, so Spring rejects a
        // non-numeric id during binding, before the service is called.
        return volumeControllerService.getOne(volumeControllerId);
    }

    /**
     * Fields left null in the body keep their stored values. A given volumeOffset is absolute, is
     * scaled by 1000, and must lie within each category's min and max.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(summary = "Modify a specific volume controller", description = "Modify a volume controller.")
    @PatchMapping("{volumeControllerId}")
    @ApiResponses({
            // The service answers with 422 (UNPROCESSABLE_ENTITY) when the volume falls outside a
            // category's range or a mute change is disabled for this controller.
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Volume controller not found",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, digest = true)
    public void patchVolumeController(@PathVariable @Valid @Schema(description = "Unique target id")
                                      String volumeControllerId, @RequestBody @Valid VolumeControllerPatch volumeControllerPatch) {
        // The id stays a String until the service parses it. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        volumeControllerService.update(volumeControllerId, volumeControllerPatch);
    }

    /**
     * The requested value is scaled by 1000 and added to the stored offset. If the sum falls
     * outside any category's min or max, the service throws the 422 listed below.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(summary = "Modify the offset volume of a volume controller in relation to the current volume.", description = "Make a volume change, relative to the current value. Use negative value to lower the volume. The resulting value will be clamped to the range [-100,+100] or the configured max/min offset of the volume controller.")
    @PostMapping("{volumeControllerId}/offsetVolume")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Volume controller not found",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "422", description = "Can not offset volume due to min max offset constraints.",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, digest = true, specificEventType = NetspkEAamConfigLogType.VOLUMES_CHANGE)
    public void postOffsetVolume(@PathVariable @Valid @Schema(description = "Unique target id")
                                 String volumeControllerId, @RequestBody @Valid VolumeControllerChange volumeControllerChange) {
        // When volumeOffset in the body is null, the service returns without reading or writing
        // anything, even for an unknown id.
        volumeControllerService.offsetVolume(volumeControllerId, volumeControllerChange);
    }

    /**
     * No request body is read. The new state is the opposite of the stored one, and a missing
     * stored state counts as unmuted.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(summary = "Modify the mute state of a volume controller in relation to its current mute state.", description = "Empty post to switch between mute/unmute states of the target.")
    @PostMapping("{volumeControllerId}/toggleMute")
    @ApiResponses({
            // This 422 occurs on every call for a controller whose prop has mute-enable set to
            // false, because a toggle always asks for a different state.
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Volume controller not found",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "422", description = "Mute state change not allowed for this volume controller.",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, digest = true, specificEventType = NetspkEAamConfigLogType.VOLUMES_CHANGE)
    public void postToggleMute(@PathVariable @Valid @Schema(description = "Unique target id") String volumeControllerId) {
        // Only the mute flags of the zone's categories change; their volumes stay as they were.
        volumeControllerService.toggleMute(volumeControllerId);
    }
}
