/*
 * Exposes SIP server configuration as REST endpoints under /webapi/v1/sipServers, with handlers to
 * list, read, create, replace, patch and delete servers. Every handler only delegates to
 * SipServerService and wraps or drops the result. The two GET handlers require the SIP server read
 * permission, and every other handler requires the write permission. Each write handler is also
 * tagged with @ConfigurationLog for SIP_STACK_CFG, using the insert, update or delete event that
 * matches its operation. Path IDs carry @SipServerExists, which Spring checks before the handler
 * runs because the class is annotated @Validated.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipserver;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.service.telephony.SipServerService;
import com.dortedex.aam.admin.validation.annotation.SipServerExists;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * SIP server.
 */
@RestController
@RequestMapping("/webapi/v1/sipServers")
@Tag(name = "SIP servers", description = "sipServers resource is used to create, modify and list "
        + "of SIP Servers for the telephony configuration.")
@Validated
public class SipServerController {

    /**
     * The only dependency, set once through the constructor, so the controller keeps no request
     * state of its own.
     */
    private final SipServerService sipServerService;

    /**
     * Constructor.
     *
     * @param sipServerService sip service.
     */
    public SipServerController(final SipServerService sipServerService) {
        this.sipServerService = sipServerService;
    }

    /**
     * List of SIP Servers.
     *
     * @return list of SIP servers.
     */
    @Authorize(SecEPermission.AAM_SIP_SERVER_READ)
    @Operation(summary = "Retrieve a list of SIP Servers",
            description = "A GET request lists of SIP servers.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success")
    })
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public UnpagedCollectionWrapper<SipServerJson> getSipServers() {
        // Every server comes back in one unpaged collection, so the response grows with the number
        // of configured servers.
        List<SipServerJson> servers = sipServerService.listSipServers();
        return new UnpagedCollectionWrapper<>(servers);
    }

    /**
     * Get SIP server.
     *
     * @param sipServerId sip server ID
     * @return sip server wrapper
     */
    @Authorize(SecEPermission.AAM_SIP_SERVER_READ)
    @Operation(summary = "Retrieve a SIP Server",
            description = "A GET request to get a particular SIP server.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success")
    })
    @GetMapping(value = "{sipServerId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public SingleWrapper<SipServerJson> getSipServer(
            @PathVariable @Parameter(description = "ID of SIP server")
                    @SipServerExists final int sipServerId) {
        // The ID has already passed @SipServerExists, so this lookup is only reached for an ID the
        // validator accepted.
        SipServerJson server = sipServerService.getSipServer(sipServerId);
        return new SingleWrapper<>(server);
    }

    /**
     * Create SIP Server.
     *
     * @param sipServerJson sipserver object.
     * @return new server model
     */
    @Authorize(SecEPermission.AAM_SIP_SERVER_WRITE)
    @Operation(summary = "Create a SIP Server",
            description = "A POST request to create a SIP server.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "Created")
    })
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ConfigurationLog(value = DbitfEUpdateEvent.INSERT, type = DbitfEUpdateType.SIP_STACK_CFG)
    public SingleWrapper<SipServerJson> createSipServer(@Valid @RequestBody SipServerJson sipServerJson) {
        // The service returns only the new ID, so the server is read back to answer with the
        // stored record rather than an echo of the request body.
        int svrId = sipServerService.createSipServer(sipServerJson);
        // Re-reading here means the 201 response shows whatever the service stored, including
        // values the request left out.
        SipServerJson server = sipServerService.getSipServer(svrId);
        return new SingleWrapper<>(server);
    }

    /**
     * Update SIP Server.
     *
     * @param sipServerId   sip server ID
     * @param sipServerJson sipserver object
     */
    @Authorize(SecEPermission.AAM_SIP_SERVER_WRITE)
    @Operation(summary = "Update a SIP Server",
            description = "A PUT request for updating an existing SIP server.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No Content")
    })
    @PutMapping(value = "{sipServerId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.SIP_STACK_CFG)
    public void updateSipServer(
            @PathVariable @Parameter(description = "ID of SIP server") @SipServerExists final int sipServerId,
            @RequestBody SipServerJson sipServerJson) {
        // PUT returns 204 with no body, so a client must issue a GET to see the resulting
        // configuration.
        sipServerService.updateSipServer(sipServerId, sipServerJson);
    }

    /**
     * Patch SIP Server.
     *
     * @param sipServerId   sip server ID
     * @param sipServerJson sipserver object
     */
    @Authorize(SecEPermission.AAM_SIP_SERVER_WRITE)
    @PatchMapping(value = "{sipServerId}", consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.SIP_STACK_CFG)
    public void patchSipServer(@PathVariable @Parameter(description = "ID of SIP server")
                               @SipServerExists final int sipServerId,
                               @RequestBody SipServerJson sipServerJson) {
        // PATCH calls the same service method as PUT with the same arguments, so from this
        // controller's view the two differ only in the accepted content type,
        // application/merge-patch+json.
        sipServerService.updateSipServer(sipServerId, sipServerJson);
    }

    /**
     * Delete SIP Server.
     *
     * @param sipServerId sip server ID
     */
    @Authorize(SecEPermission.AAM_SIP_SERVER_WRITE)
    @Operation(summary = "Delete a SIP Server",
            description = "A DELETE request for deleting an existing SIP server.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No Content")
    })
    @DeleteMapping("{sipServerId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DbitfEUpdateEvent.DELETE, type = DbitfEUpdateType.SIP_STACK_CFG, specificAttributes = {"name"})
    public void deleteSipServer(
            @PathVariable @Parameter(description = "ID of SIP server") @SipServerExists final int sipServerId) {
        // Unlike the other write handlers, this one's @ConfigurationLog asks specifically for the
        // name attribute, and the call returns 204 with no body.
        sipServerService.deleteSipServer(sipServerId);
    }
}
