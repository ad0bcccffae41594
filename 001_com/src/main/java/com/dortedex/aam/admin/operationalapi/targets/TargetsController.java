/*
 * Exposes the targets REST endpoints: listing all targets, fetching one by id, and changing one
 * target's enabled state. Each handler forwards straight to TargetsService, so lookup and the
 * update itself happen there. This class only adds routing, permission checks, request validation,
 * configuration logging on the patch, and the OpenAPI description.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Both version prefixes map to the same handlers, so v1.0 and v1.1 clients get identical
 * behaviour; ServerInfo advertises exactly these two versions.
 */
@RestController(value = "TargetsControllerApi")
@RequestMapping(value = { "/api/v1.0/targets", "/api/v1.1/targets" })
@Tag(name = "Targets", description = "Endpoints to interact with available targets (e.g. physical zones, destinations).\n"
		+ "Targets can be enabled/disabled or be used to define where audio sessions should be played.\n")
@AllArgsConstructor
public class TargetsController
{
	private final TargetsService targetService;

	// All three endpoints, reads included, require the AAM_MUTE_API permission.
	@Authorize(SecEPermission.AAM_MUTE_API)
	@Operation(summary = "Get all targets.", description = "Get all available targets (e.g. physical zones, destinations). Targets can be enabled/disabled or be used to define where audio sessions should be played.")
	@GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Operation successful"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(implementation = AxisErrorResponse.class, type = "object"))),
			@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(implementation = AxisErrorResponse.class, type = "object"))),
	})
	public List<Targets> getTargets()
	{
		// Delegates entirely; if the service returns an empty list, the response is an empty JSON
		// array.
		return targetService.getTargets();
	}

	@Authorize(SecEPermission.AAM_MUTE_API)
	@Operation(summary = "Get a specific target.", description = "Specific target identified by id as visible in the Get all method.")
	@GetMapping(value = "{targetId}", produces = MediaType.APPLICATION_JSON_VALUE)
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Operation successful"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(implementation = AxisErrorResponse.class, type = "object"))),
			@ApiResponse(responseCode = "404", description = "Target not found", content = @Content(schema = @Schema(implementation = AxisErrorResponse.class, type = "object"))),
			@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(implementation = AxisErrorResponse.class, type = "object"))),
	})
	public Targets getOneTargets(@PathVariable @Valid @Schema(description = "Unique target id") String targetId)
	{
		// The raw path string goes to the service unchanged; this controller does no parsing or
		// existence check of its own.
		return targetService.getOneTargets(targetId);
	}

	@Authorize(SecEPermission.AAM_MUTE_API)
	@Operation(summary = "Modify a specific target.", description = "Method to enable/disable the target.")
	@PatchMapping(value = "{targetId}", produces = MediaType.APPLICATION_JSON_VALUE)
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Operation successful"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(implementation = AxisErrorResponse.class, type = "object"))),
			@ApiResponse(responseCode = "404", description = "Target not found", content = @Content(schema = @Schema(implementation = AxisErrorResponse.class, type = "object"))),
			@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(implementation = AxisErrorResponse.class, type = "object"))),
	})
	@ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.UNKNOWN, digest = true, identityInSpecific = true)
	public void patchOneTargets(@PathVariable @Valid @Schema(description = "Unique target id") String targetId, @RequestBody @Valid TargetsModify modify)
	{
		// Returns no body, so a successful patch answers 200 with empty content; @Valid on the
		// body runs bean validation on TargetsModify before this call.
		targetService.patchOneTargets(targetId, modify);
	}
}
