/*
 * Exposes the /webapi/v1 REST endpoints for listing, reading, updating and deleting auto-detected
 * SIP mic devices and their numbered function slots, plus brief lookups of content zones and
 * sources. Every handler passes its validated input unchanged to SipMicService and only shapes the
 * reply: lists go into UnpagedCollectionWrapper, single devices into SingleWrapper, and writes
 * answer 204 with no body. Reads require AAM_SIP_MIC_READ and writes AAM_SIP_MIC_WRITE through
 * @Authorize, and most writes also carry @ConfigurationLog. No endpoint creates a device.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.service.SipMicService;
import com.dortedex.aam.admin.validation.annotation.MACAddress;
import com.dortedex.aam.admin.validation.annotation.SourceExists;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/webapi/v1")
@Tag(name = "SIP MIC", description = "sipMics resource is used to modify, list and delete devices which work as a sip mic device. " +
        "Devices are automatically detected, hence no creation exists. But the devices can be deleted in case they doesn’t work (if they work, they will be detected again).")
@Validated
public class SipMicController {

    /**
     * The single collaborator: every handler delegates all lookup, update and delete logic here.
     */
    private final SipMicService sipMicService;

    /**
     * This is the only constructor, so Spring injects the service through it and the field can
     * stay final.
     */
    public SipMicController(final SipMicService sipMicService) {
        this.sipMicService = sipMicService;
    }

    /**
     * Returns every device the service reports in one response, with no paging parameters.
     */
    @Authorize(SecEPermission.AAM_SIP_MIC_READ)
    @Operation(summary = "Retrieve a list of SIP MIC and Axis C6110 devices",
            description = "A GET request to list SIP MIC and Axis C6110 devices")
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Success")})
    @GetMapping(value = "/sipMics", produces = MediaType.APPLICATION_JSON_VALUE)
    public UnpagedCollectionWrapper<SipMicShortJson> getSipMics() {
        // The service's list is wrapped as returned, with no filtering or sorting in the
        // controller.
        final List<SipMicShortJson> sipMics = sipMicService.getSipMics();
        return new UnpagedCollectionWrapper<>(sipMics);
    }

    @Authorize(SecEPermission.AAM_SIP_MIC_READ)
    @Operation(summary = "Retrieve a SIP MIC Device",
            description = "A GET request to get SIP MIC device")
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Success")})
    @GetMapping(value = "/sipMics/{mac}", produces = MediaType.APPLICATION_JSON_VALUE)
    public SingleWrapper<SipMicJson> getSipMic(@Parameter(description = "MAC address")
                                               @PathVariable @NotNull @MACAddress String mac) {
        SipMicJson sipMicJson = sipMicService.getSipMic(mac);
        return new SingleWrapper<>(sipMicJson);
    }

    @Authorize(SecEPermission.AAM_SIP_MIC_WRITE)
    @Operation(summary = "Update a SIP MIC Device",
            description = "A UPDATE request to update SIP MIC device. " +
                    "Since it’s automatically detected in fact only name of device may be updated. " +
                    "This operation serve also for adding and removing 12 functions with concrete parameters.")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No Content")})
    @PutMapping(value = "/sipMics/{mac}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_DEV, identityInSpecific = true)
    public void updateDevice(@Parameter(description = "MAC address")
                             @PathVariable @NotNull @MACAddress String mac, @RequestBody @Valid SipMicJson sipMicJson) {
        sipMicService.updateSipMic(mac, sipMicJson);
    }

    @Authorize(SecEPermission.AAM_SIP_MIC_WRITE)
    @Operation(summary = "Update a SIP MIC Device by PATCH",
            description = "A UPDATE request type PATCH to update SIP MIC device. " +
                    "Since it’s automatically detected in fact only name of device may be updated. " +
                    "This operation serve also for adding and removing 12 functions with concrete parameters.")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No Content")})
    @PatchMapping(value = "/sipMics/{mac}", consumes = "application/merge-patch+json")
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_DEV, identityInSpecific = true,
            specificAttributes = {"stringid", "type"})
    public void updateDevice2(@Parameter(description = "MAC address")
                              @PathVariable @MACAddress String mac, @RequestBody SipMicJson sipMicJson) {
        sipMicService.updateSipMic(mac, sipMicJson);
    }

    /**
     * Removes the device record for the MAC; the tag text notes a working device will be detected
     * again.
     */
    @Authorize(SecEPermission.AAM_SIP_MIC_WRITE)
    @Operation(summary = "Delete a SIP MIC Device",
            description = "A DELETE request to delete SIP MIC device.")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No Content")})
    @DeleteMapping("/sipMics/{mac}")
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DbitfEUpdateEvent.DELETE, type = DbitfEUpdateType.AAM_DEV, identityInSpecific = true)
    public void deleteDevice(@Parameter(description = "MAC address") @PathVariable @MACAddress String mac) {
        sipMicService.deleteSipMic(mac);
    }

    @Authorize(SecEPermission.AAM_SIP_MIC_WRITE)
    @Operation(summary = "Delete a SIP MIC Function",
            description = "A DELETE request to delete SIP MIC function. Function must be the PLAY_CLIP type.")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No Content")})
    @DeleteMapping("/sipMicFuncs")
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void deleteSimpMicFunc(@Parameter(description = "ID of source")
                                  @RequestParam(value = "sourceId", required = false)
                                  @SourceExists Integer sourceId,
                                  @Parameter(description = "ID of zone")
                                  @RequestParam(value = "zoneId", required = false)
                                  @ZoneExists Integer zoneId) {
        sipMicService.deleteSipMicFunc(sourceId, zoneId);
    }

    /**
     * Clears one numbered function slot on one device. The number maps to func1 to func12 in
     * SipMicJson and has no range constraint here, so the 1 to 12 limit is up to the service. The
     * change is logged as an UPDATE of the device, not a DELETE.
     */
    @Authorize(SecEPermission.AAM_SIP_MIC_WRITE)
    @Operation(summary = "Delete a SIP MIC Function 2",
            description = "A DELETE request to delete SIP MIC function.")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No Content")})
    @DeleteMapping("/sipMics/{mac}/sipMicFuncs/{number}")
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_DEV, identityInSpecific = true)
    public void deleteSimpMicFunc2(@Parameter(description = "MAC address")
                                   @PathVariable @MACAddress String mac,
                                   @Parameter(description = "Function number 1 - 12")
                                   @PathVariable Integer number) {
        sipMicService.deleteSipMicFunc(mac, number);
    }

    @Authorize(SecEPermission.AAM_SIP_MIC_READ)
    @Operation(summary = "Retrieve a List of Content Zones",
            description = "A GET request to list content zones.")
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Success")})
    @GetMapping(path = "/briefContentZones", produces = MediaType.APPLICATION_JSON_VALUE)
    public UnpagedCollectionWrapper<ZoneShortInfoJson> getZonesWithSource(@Parameter(description = "Source ID to which the content zones are assigned. " +
            "Optional, when missing, all content zones with relation to a source will be returned.")
                                                                          @RequestParam(value = "sourceId", required = false)
                                                                          @SourceExists Integer sourceId) {
        final List<ZoneShortInfoJson> zones = sipMicService.getZones(sourceId);
        return new UnpagedCollectionWrapper<>(zones);
    }

    /**
     * Every filter is optional, and each is passed to the service unchanged, including nulls. The
     * collection parameters bind from repeated or comma-separated query values converted to the
     * enum types. Per its description, hasScheduler only has meaning together with zoneId.
     */
    @Authorize(SecEPermission.AAM_SIP_MIC_READ)
    @Operation(summary = "Retrieve a List of Sources",
            description = "A GET request to list sources connected to content zone.")
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Success")})
    @GetMapping(path = "/briefSources", produces = MediaType.APPLICATION_JSON_VALUE)
    public UnpagedCollectionWrapper<SourceShortJson> getSources(@Parameter(description = "Optional. Source type")
                                                                @RequestParam(value = "sourceType", required = false)
                                                                Collection<NetspkEAamSourceType> sourceType,
                                                                @Parameter(description = "Optional. Category")
                                                                @RequestParam(value = "category", required = false)
                                                                Collection<NetspkEAamSourceCategory> category,
                                                                @Parameter(description = "Optional. Zone id of content zone")
                                                                @RequestParam(value = "zoneId", required = false)
                                                                @ZoneExists Integer zoneId,
                                                                @Parameter(description = "Optional. Usable only when req. par. zoneId exists. " +
                                                                        "When true then only sources where scheduler exists for zone-source will be returned. " +
                                                                        "When false then only sources where scheduler doesn’t exist for zone-source will be returned.")
                                                                @RequestParam(value = "hasScheduler", required = false)
                                                                Boolean hasScheduler) {
        final List<SourceShortJson> sources = sipMicService.getSources(sourceType, category, zoneId, hasScheduler);
        return new UnpagedCollectionWrapper<>(sources);
    }
}
