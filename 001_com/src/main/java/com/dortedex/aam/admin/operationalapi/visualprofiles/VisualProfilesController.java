/*
 * Exposes read-only HTTP endpoints under /api/v1.1/visualProfiles. They load visual profiles
 * through VisualProfileService and return them as VisualProfileApiJson. Each result passes through
 * VisualProfileApiUtil.transformToApiJson, which keeps the API shape separate from the web-layer
 * model. Both endpoints are guarded by @Authorize with the same permission and answer 200 with a
 * JSON body.
 */
package com.dortedex.aam.admin.operationalapi.visualprofiles;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.service.VisualProfileService;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController("VisualProfilesApi")
@RequiredArgsConstructor
@RequestMapping("/api/v1.1/visualProfiles")
@Tag(name = "Visual profiles",
    description = "Visual profile resource is used to work with profiles which are used to configure display speakers C1710 (Wednesday) and C1720 (Enid).")
public class VisualProfilesController {

  /**
   * Injected through the Lombok-generated constructor, which takes this single final field.
   */
  private final VisualProfileService visualProfileService;

  /**
   * Guarded by the AAM_MUTE_API permission, the same one that the single-profile lookup below
   * uses.
   */
  @Authorize(SecEPermission.AAM_MUTE_API)
  @Operation(summary = "Get a Visual Profiles", description = "Get all available visual profiles.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK")})
  @GetMapping(produces = "application/json")
  @ResponseStatus(HttpStatus.OK)
  public List<VisualProfileApiJson> getVisualProfiles() {
    // Converts each profile from the service in list order. Stream.toList returns an unmodifiable
    // list, and an empty service result yields an empty JSON array.
    return this.visualProfileService.getVisualProfiles().stream()
        .map(VisualProfileApiUtil::transformToApiJson)
        .toList();
  }

  @Authorize(SecEPermission.AAM_MUTE_API)
  @Operation(summary = "Get a Visual Profile", description = "A GET request for loading the Visual profile.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK"),
      @ApiResponse(responseCode = "404", description = "Not found")})
  @GetMapping(produces = "application/json", value = "{visualProfileId}")
  @ResponseStatus(HttpStatus.OK)
  public VisualProfileApiJson getVisualProfile(
      final @Parameter(description = "ID of the VisualProfile") @PathVariable long visualProfileId) {
    // Uses the same converter as the list endpoint, so a single profile and a list entry expose
    // identical fields.
    return VisualProfileApiUtil.transformToApiJson(this.visualProfileService.getVisualProfile(visualProfileId));
  }
}
