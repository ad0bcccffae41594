/*
 * Exposes create, read, update and delete over visual profiles. Each handler binds the path id and
 * JSON body, passes them to VisualProfileService and returns its result. Create accepts a separate
 * create shape but returns the full profile shape. Update exists both as a PUT with a whole
 * VisualProfileJson and as a PATCH in JSON Merge Patch form bound to the same type. Writes need
 * the write permission and are logged under AAM_TEXT_PROFILE, while reads need only the read
 * permission. No existence constraint sits on the path ids, so unknown ids are left to the service
 * to report.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.visualprofile;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.visualprofile.VisualProfileCreateJson;
import com.dortedex.aam.admin.api.json.visualprofile.VisualProfileDeleteJson;
import com.dortedex.aam.admin.api.json.visualprofile.VisualProfileJson;
import com.dortedex.aam.admin.service.VisualProfileService;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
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

@RestController
@RequestMapping(path = "/webapi/v1/visualProfiles")
@Tag(name = "Visual profile", description = "Visual profile resource is used to prepare profile which " +
		"are used to configure display speakers C1710 (Wednesday) and C1720 (Enid).")
@Validated
@AllArgsConstructor
public class VisualProfileController {

    /**
     * Injected by the generated AllArgsConstructor constructor; it is the only field, so the
     * controller holds no other state.
     */
    private final VisualProfileService visualProfileService;

	/**
	 * Responds 201 through ResponseStatus. The log event is INSERT, where PUT and PATCH use
	 * UPDATE.
	 */
	@Authorize(SecEPermission.AAM_VISUAL_PROFILE_WRITE)
	@Operation(summary = "Create a Visual Profile",
			description = "A POST request for creating the Visual profile.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "201", description = "Created") })
	@PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.CREATED)
	@ConfigurationLog(type = DbitfEUpdateType.AAM_TEXT_PROFILE, value = DbitfEUpdateEvent.INSERT)
	public VisualProfileJson createVisualProfile(@RequestBody @Valid VisualProfileCreateJson visualProfileJson) {
		return visualProfileService.createVisualProfile(visualProfileJson);
	}

	/**
	 * The documented 404 is not produced in this handler, which has no existence check. It relies
	 * on the service raising an error for an unknown id.
	 */
	@Authorize(SecEPermission.AAM_VISUAL_PROFILE_READ)
	@Operation(summary = "Get a Visual Profile",
			description = "A GET request for loading the Visual profile.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "404", description = "Not found")
	})
	@GetMapping(produces = APPLICATION_JSON_VALUE, value = "{visualProfileId}")
	@ResponseStatus(HttpStatus.OK)
	public VisualProfileJson getVisualProfile(@Parameter(description = "ID of the VisualProfile") @PathVariable long visualProfileId) {
		return visualProfileService.getVisualProfile(visualProfileId);
	}

	/**
	 * Returns the profiles from the service as a list; there are no paging or filter parameters.
	 */
	@Authorize(SecEPermission.AAM_VISUAL_PROFILE_READ)
	@Operation(summary = "Get a Visual Profile",
			description = "A GET request for loading the Visual profile.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK")
	})
	@GetMapping(produces = APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public List<VisualProfileJson> getVisualProfiles() {
		return visualProfileService.getVisualProfiles();
	}

	/**
	 * Full replacement: the whole body is checked with Valid before the service sees it, and the
	 * path id is passed separately.
	 */
	@Authorize(SecEPermission.AAM_VISUAL_PROFILE_WRITE)
	@Operation(summary = "Update a Visual Profile",
			description = "A PUT request for updating the Visual profile.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK") })
	@PutMapping(consumes = APPLICATION_JSON_VALUE, value = "{visualProfileId}")
	@ConfigurationLog(type = DbitfEUpdateType.AAM_TEXT_PROFILE, value = DbitfEUpdateEvent.UPDATE)
	public VisualProfileJson updateVisualProfile(@Parameter(description = "ID of the VisualProfile") @PathVariable long visualProfileId,
			@RequestBody @Valid VisualProfileJson visualProfileJson) {
		return visualProfileService.updateVisualProfile(visualProfileId, visualProfileJson);
	}

	/**
	 * Accepts only the application/merge-patch+json media type, so Spring answers a plain
	 * application/json body with 415 before this method runs. Under JSON Merge Patch, fields left
	 * out of the document are meant to stay unchanged. The body arrives already bound to
	 * VisualProfileJson, so patchVisualProfile decides how it is applied to the stored profile.
	 */
	@Authorize(SecEPermission.AAM_VISUAL_PROFILE_WRITE)
	@Operation(summary = "Update a Visual Profile",
			description = "A PUT request for updating the Visual profile.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK") })
	@PatchMapping(consumes = "application/merge-patch+json", produces = APPLICATION_JSON_VALUE, value = "{visualProfileId}")
	@ConfigurationLog(type = DbitfEUpdateType.AAM_TEXT_PROFILE, value = DbitfEUpdateEvent.UPDATE)
	public VisualProfileJson patchVisualProfile(@Parameter(description = "ID of the VisualProfile") @PathVariable long visualProfileId,
			@RequestBody @Valid VisualProfileJson visualProfileJson) {
		return visualProfileService.patchVisualProfile(visualProfileId, visualProfileJson);
	}

	/**
	 * Answers 204 with no body. The request body is optional, so visualProfileDeleteJson is null
	 * when the client sends none, and that null is passed to the service. The log annotation asks
	 * for the name attribute to be recorded through specificAttributes.
	 */
	@Authorize(SecEPermission.AAM_VISUAL_PROFILE_WRITE)
	@Operation(summary = "Delete a Visual Profile",
			description = "A DELETE request for deleting the Visual profile.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "No content"),
			@ApiResponse(responseCode = "422", description = "Unsupported")

	})
	@DeleteMapping(value = "{visualProfileId}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ConfigurationLog(type = DbitfEUpdateType.AAM_TEXT_PROFILE, value = DbitfEUpdateEvent.DELETE,
	specificAttributes = "name")
	public void deleteVisualProfile(@Parameter(description = "ID of the VisualProfile") @PathVariable long visualProfileId,
			@RequestBody(required = false) VisualProfileDeleteJson visualProfileDeleteJson) {
		visualProfileService.deleteVisualProfile(visualProfileId,visualProfileDeleteJson);
	}

}
