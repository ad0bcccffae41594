/*
 * Exposes site configuration and per-category volume settings as a JSON REST API under
 * /webapi/v1/sites. Every handler delegates straight to SiteService, and the controller holds no
 * state of its own. Reads declare the site-read permission and writes declare the site-write
 * permission. Each write also carries a configuration-log annotation of type AAM_SITE, and the
 * three volume writes add the VOLUMES_CHANGE event type. The two reset endpoints end in the same
 * service call and differ only in whether the category is fixed to MUSIC or taken from the path.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.site;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.ResetVolumeJson;
import com.dortedex.aam.admin.api.json.SiteJson;
import com.dortedex.aam.admin.api.json.SiteVolumesJson;
import com.dortedex.aam.admin.api.json.VolumeJson;
import com.dortedex.aam.admin.service.SiteService;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static cz.nn.common.enums.DbitfEUpdateEvent.UPDATE;
import static cz.nn.common.enums.DbitfEUpdateType.AAM_SITE;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType.VOLUMES_CHANGE;
import static cz.nn.netspeaker.common.gen.enums.SecEPermission.AAM_SITE_READ;
import static cz.nn.netspeaker.common.gen.enums.SecEPermission.AAM_SITE_WRITE;

@Tag(name = "Sites", description = "Nowadays site is a virtual entity which can be used to do global configurations.")
@RestController
@RequestMapping("/webapi/v1/sites")
public class SiteController {

    /**
     * Injected through the constructor and never reassigned; every handler shares this one
     * instance.
     */
    private final SiteService siteService;

    public SiteController(SiteService siteService) {
        this.siteService = siteService;
    }

    /**
     * Returns the sites from the service inside an unpaged collection envelope rather than as a
     * bare array, with status 200.
     */
    @Authorize(AAM_SITE_READ)
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "List sites", description = "A GET request to get all sites")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))
            )
    })
    public UnpagedCollectionWrapper<SiteJson> getSites() {
        // The wrapper takes the whole service result, so no paging or filtering happens here.
        return new UnpagedCollectionWrapper<>(siteService.getSites());
    }

    /**
     * Applies the body to the site and answers 204 with no content. A non-numeric siteId fails
     * Spring's int conversion before the service is called.
     */
    @Authorize(AAM_SITE_WRITE)
    @PutMapping(value = "{siteId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update site", description = "A PUT request to update site")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))
            )
    })
    @ConfigurationLog(value = UPDATE, type = AAM_SITE)
    public void updateSite(@Parameter(description = "ID of Site") @PathVariable int siteId, @RequestBody SiteJson siteJson) {
        // Path id and body are passed unchanged, and checking that the site exists is left to the
        // service.
        siteService.updateSite(siteId, siteJson);
    }

    /**
     * Reads the volume settings of one site and returns them as a single-object envelope.
     */
    @Authorize(AAM_SITE_READ)
    @GetMapping(value = "{siteId}/volumes", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "List volumes on site", description = "A GET request to get volumes on site")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))
            )
    })
    public SingleWrapper<SiteVolumesJson> listVolumes(@Parameter(description = "ID of Site") @PathVariable int siteId) {
        return new SingleWrapper<>(siteService.listVolumes(siteId));
    }

    /**
     * Shortcut for resetting the MUSIC category. Spring prefers the literal segment "music" over
     * the {category} variable, so a PUT to 7/volumes/music/reset lands here rather than in
     * resetVolume, yet both reach the same service call.
     */
    @Authorize(AAM_SITE_WRITE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PutMapping(value = "{siteId}/volumes/music/reset", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Reset volume for music", description = "A PUT request to reset volume on site from music")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))
            )
    })
    @ConfigurationLog(value = UPDATE, type = AAM_SITE, specificEventType = VOLUMES_CHANGE)
    public void updateMusicVolume(@Parameter(description = "ID of Site") @PathVariable int siteId, @RequestBody ResetVolumeJson resetVolumeJson) {
        // Only the recursive flag is read from the body, and the category is fixed.
        siteService.resetVolume(siteId, NetspkEAamSourceCategory.MUSIC, resetVolumeJson.isRecursive());
    }

    /**
     * Resets the volume of the category named in the path. The segment is converted to
     * NetspkEAamSourceCategory by enum constant name, so an unknown name is rejected before this
     * method runs.
     */
    @Authorize(AAM_SITE_WRITE)
    @PutMapping(value = "{siteId}/volumes/{category}/reset", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Reset volume for category", description = "A PUT request to reset volume on site")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))
            )
    })
    @ConfigurationLog(value = UPDATE, type = AAM_SITE, specificEventType = VOLUMES_CHANGE)
    public void resetVolume(@Parameter(description = "ID of Site") @PathVariable int siteId,
                            @Parameter(description = "Category of source") @PathVariable NetspkEAamSourceCategory category,
                            @RequestBody ResetVolumeJson resetVolumeJson) {
        siteService.resetVolume(siteId, category, resetVolumeJson.isRecursive());
    }

    /**
     * Sets an explicit volume for one category. Unlike the reset endpoints, the body is
     * bean-validated, so a VolumeJson that breaks its constraints is rejected before the service
     * sees it.
     */
    @Authorize(AAM_SITE_WRITE)
    @PutMapping(value = "{siteId}/volumes/{category}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Set volume for category", description = "A PUT request to set volume on site")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))
            )
    })
    @ConfigurationLog(value = UPDATE, type = AAM_SITE, specificEventType = VOLUMES_CHANGE)
    public void setVolume(@Parameter(description = "ID of Site") @PathVariable int siteId,
                          @Parameter(description = "Category of source") @PathVariable NetspkEAamSourceCategory category,
                          @RequestBody @Valid VolumeJson volumeJson) {
        // The validated body is handed over whole, together with the site and the category.
        siteService.setVolume(siteId, category, volumeJson);
    }
}
