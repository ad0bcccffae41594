/*
 * Exposes opening hours over REST under /webapi/v1/openingHours, with one set for the site and one
 * per zone, the zone given by the zoneId path segment. Every handler forwards straight to
 * OpeningHoursService, the single injected dependency, and the controller holds no state of its
 * own. Write endpoints need AAM_OPENING_HOURS_WRITE and answer 204 with no body. Read endpoints
 * need AAM_OPENING_HOURS_READ and return the service result inside a SingleWrapper. Only the site
 * update is annotated with @ConfigurationLog.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.site;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.service.OpeningHoursService;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * A controller offering operations over opening hours.
 *
 */
@RestController
@RequestMapping("/webapi/v1/openingHours")
public class OpeningHoursController {

    /**
     * Set once by constructor injection and shared by all handlers; the controller adds no logic
     * around its calls.
     */
    private final OpeningHoursService openingHoursService;

    public OpeningHoursController(OpeningHoursService openingHoursService) {
        this.openingHoursService = openingHoursService;
    }

    @Authorize(SecEPermission.AAM_OPENING_HOURS_WRITE)
    @PutMapping(value = "/site", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update opening hours for site", description = "A PUT request to update opening hours for site")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", 
            content = @Content(schema = @Schema(type="object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE, specificEventType = NetspkEAamConfigLogType.OPENING_HOURS)
    public void updateOpeningHoursForSite(@RequestBody OpeningHoursJson openingHoursJson) {
        this.openingHoursService.updateOpeningHoursForSite(openingHoursJson);
    }

    @Authorize(SecEPermission.AAM_OPENING_HOURS_WRITE)
    @PutMapping(value = "/zones/{zoneId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update opening hours for zone", description = "A PUT request to update opening hours for zone")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
            content = @Content(schema = @Schema(type="object", implementation = AxisErrorResponse.class)))
    })
    public void updateOpeningHoursForZone(@Parameter(description = "ID of zone") @PathVariable Integer zoneId,
            @RequestBody OpeningHoursJson openingHoursJson) {
        this.openingHoursService.updateOpeningHoursForZone(zoneId, openingHoursJson);
    }

    /**
     * Removes a zone's opening hours and returns 204; this method adds no check, so the service
     * alone decides what happens for a zone without hours.
     */
    @Authorize(SecEPermission.AAM_OPENING_HOURS_WRITE)
    @DeleteMapping(value = "/zones/{zoneId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Delete opening hours for zone", description = "A DELETE request to delete opening hours for zone")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", 
            content = @Content(schema = @Schema(type="object", implementation = AxisErrorResponse.class)))
    })
    public void deleteOpeningHoursForZone(@Parameter(description = "ID of zone") @PathVariable Integer zoneId) {
        this.openingHoursService.deleteOpeningHoursForZone(zoneId);
    }

    /**
     * Reads one zone's hours and answers 200 with the result wrapped in a SingleWrapper.
     */
    @Authorize(SecEPermission.AAM_OPENING_HOURS_READ)
    @GetMapping(value = "/zones/{zoneId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get opening hours for zone", description = "A GET request to get opening hours for zone")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type="object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<OpeningHoursJson> getOpeningHoursForZone(@Parameter(description = "ID of zone") @PathVariable Integer zoneId) {
        OpeningHoursJson openHoursJson = this.openingHoursService.getOpeningHoursForZone(zoneId);
        // The service result is wrapped as returned, with no null check, so an empty result goes
        // into the wrapper as null.
        return new SingleWrapper<>(openHoursJson);
    }

    /**
     * Site-level read that mirrors the zone read but takes no path variable, since the site has a
     * single set of hours.
     */
    @Authorize(SecEPermission.AAM_OPENING_HOURS_READ)
    @GetMapping(value = "/site", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get opening hours for site", description = "A GET request to get opening hours for site")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type="object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<OpeningHoursJson> getOpeningHoursForSite() {
        OpeningHoursJson openHoursJson = this.openingHoursService.getOpeningHoursForSite();
        return new SingleWrapper<>(openHoursJson);
    }
}
