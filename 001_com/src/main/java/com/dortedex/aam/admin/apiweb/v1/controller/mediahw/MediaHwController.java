/*
 * Exposes media hardware under /webapi/v1/mediaHws: a permission-guarded listing, plus assigning
 * and unassigning a hardware endpoint to a zone. Each handler delegates straight to
 * MediaHwService, and the controller keeps only that reference. Class-level @Validated makes
 * Spring apply the @ZoneExists and @MediaHwExists constraints to the path variables before any
 * handler body runs. As a result, the service is only reached with IDs that passed those checks.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.mediahw;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.api.json.MediaHwJson;
import com.dortedex.aam.admin.service.MediaHwService;
import com.dortedex.aam.admin.validation.annotation.MediaHwExists;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint for interacting with media hardware's
 */
@Tag(name = "Media hardware")
@RestController
@RequestMapping("/webapi/v1/mediaHws")
@Validated
public class MediaHwController {

  /**
   * Set by the only constructor, final and never reassigned afterwards.
   */
  private final MediaHwService mediaHwService;

  public MediaHwController(MediaHwService mediaHwService) {
    this.mediaHwService = mediaHwService;
  }

  /**
   * Needs only the read permission. The full list comes back in one response, because this
   * endpoint takes no paging input.
   */
  @Authorize(SecEPermission.AAM_MEDIA_HW_READ)
  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "Get media hardware's", description = "A GET request to get all media hardware's")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK"),
      @ApiResponse(responseCode = "401", description = "Unauthorized",
          content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
  })
  public UnpagedCollectionWrapper<MediaHwJson> getMediaHws() {
    List<MediaHwJson> mediaHwJsons = mediaHwService.getMediaHws();
    // Wraps the whole list as an unpaged collection, since no Pageable is involved here.
    return new UnpagedCollectionWrapper<>(mediaHwJsons);
  }

  @Authorize(SecEPermission.AAM_MEDIA_HW_WRITE)
  @PutMapping(value = "{hwId}/assignedzones/{zoneId}")
  @Operation(summary = "Assign media hw endpoint through monitor sink into zone", description = "A GET request to get all media hardware's")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK"),
      @ApiResponse(responseCode = "401", description = "Unauthorized",
          content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
  })
  public void assignHwToZone(@Parameter(description = "ID of zone") @PathVariable @ZoneExists Integer zoneId,
                             @Parameter(description = "ID of hw media endpoint") @PathVariable @MediaHwExists Integer hwId) {
    // Path variables bind by name, so zoneId and hwId arrive correctly even though the URL lists
    // hwId first and the method lists zoneId first. The service takes the zone before the
    // hardware.
    mediaHwService.assignToZone(zoneId, hwId);
  }

  /**
   * Uses the same path as the PUT assignment, so the HTTP method alone selects unassignment. It
   * needs the same write permission and also answers 200 with an empty body.
   */
  @Authorize(SecEPermission.AAM_MEDIA_HW_WRITE)
  @DeleteMapping(value = "{hwId}/assignedzones/{zoneId}")
  @Operation(summary = "Unassign media hw endpoint through monitor sink from zone", description = "A GET request to get all media hardware's")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK"),
      @ApiResponse(responseCode = "401", description = "Unauthorized",
          content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
  })
  public void unassignHwToZone(@Parameter(description = "ID of zone") @PathVariable @ZoneExists Integer zoneId,
                               @Parameter(description = "ID of hw media endpoint") @PathVariable @MediaHwExists Integer hwId) {
    // Both IDs have already passed the @ZoneExists and @MediaHwExists constraints. The argument
    // order mirrors assignToZone: zone first, then hardware.
    mediaHwService.unassignFromZone(zoneId, hwId);
  }

}
