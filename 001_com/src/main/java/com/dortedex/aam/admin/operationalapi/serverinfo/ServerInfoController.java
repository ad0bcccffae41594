/*
 * Serves GET /api/serverInfo: the call goes straight to ServerInfoService, and the ServerInfo it
 * returns is sent as JSON, behind the Authorize check for AAM_MUTE_API. The Swagger annotations
 * only document the endpoint, its success answer, and its 401 and 500 answers with an
 * AxisErrorResponse body.
 */
package com.dortedex.aam.admin.operationalapi.serverinfo;

import com.dortedex.aam.admin.annotation.Authorize;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Outside the version paths: clients read apiVersions here to choose one.
 */
@RestController("ServerInfoControllerApi")
@Tag(name = "Server info", description = "Information about the server: site, version, supported API versions, addresses and licensing.")
@RequiredArgsConstructor
public class ServerInfoController {

    /**
     * Injected through the constructor Lombok generates for final fields.
     */
    private final ServerInfoService serverInfoService;

    /**
     * A caller must hold AAM_MUTE_API to read the server info.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(summary = "Get server info.", description = "Get the site name, server name and version, supported operational API versions, addresses, port, locale, time zone and licensing status.")
    @GetMapping(value = "/api/serverInfo", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ServerInfo getServerInfo() {
        // No logic of its own; what the response holds is decided entirely in the service.
        return serverInfoService.getServerInfo();
    }
}
