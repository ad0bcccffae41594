/*
 * Exposes source management as a REST API under /webapi/v1/sources: listing and filtering,
 * single-source CRUD, RTP payload types, playlist items (single and batch), media hardware links,
 * zone assignment, priority ordering and used phone numbers. Each handler binds path, query and
 * body values, hands them to the one SourceService, and wraps the result for the response. The
 * controller holds no state besides that service and needs no particular order of calls. Reads
 * require AAM_SOURCE_READ and writes AAM_SOURCE_WRITE through @Authorize, and most writes also
 * carry a @ConfigurationLog describing the change they make.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.source;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.PlaylistItemBitJson;
import com.dortedex.aam.admin.api.json.PlaylistItemJson;
import com.dortedex.aam.admin.api.json.PlaylistItemPackJson;
import com.dortedex.aam.admin.api.json.RtpPayloadTypeJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.SourceZoneJson;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;
import com.dortedex.aam.admin.service.SourceService;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.PagedListWrapper;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import javax.json.JsonMergePatch;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Source resource.
 */
@Tag(name = "Sources", description = "Sources resource is used to create, modify and list of sources.")
@RestController
@RequestMapping("/webapi/v1/sources")
@Validated
public class SourceController {
  /**
   * The only dependency; every endpoint delegates all lookup, persistence and rule checking to it,
   * so behaviour on unknown ids or bad data comes from the service, not from this class.
   */
  private final SourceService sourceService;

  public SourceController(final SourceService sourceService) {
    this.sourceService = sourceService;
  }

  @Authorize(SecEPermission.AAM_SOURCE_READ)
  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "List sources", description = "A GET request to list sources by given criteria")
  @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public PagedListWrapper<SourceJson> getSources(@PageableDefault(sort = "name") final Pageable pageable,
                                                 @RequestParam(value = "query", required = false) final String query,
                                                 @RequestParam(value = "sourceType", required = false) final List<NetspkEAamSourceType> sourceType,
                                                 @RequestParam(value = "category", required = false) final NetspkEAamSourceCategory category,
                                                 @RequestParam(value = "zoneId", required = false) final Integer zoneId,
                                                 @RequestParam(value = "deviceZoneId", required = false) final Integer deviceZoneId,
                                                 @RequestParam(value = "deviceTypes", required = false) final List<String> deviceTypes,
                                                 @RequestParam(value = "isBridge", required = false) final Boolean isBridge) {
    // All filters may be null and are passed through unchanged; the trailing argument is always
    // the fixed value false from this endpoint, so callers cannot switch it.
    final Page<SourceJson> sources = sourceService.getSources(pageable, query, sourceType, category, zoneId, deviceZoneId, deviceTypes, isBridge, false);
    // The Page keeps its content and paging totals inside the wrapper, so clients see which page
    // of how many they received.
    return new PagedListWrapper<SourceJson>(sources);
  }

  /**
   * The default sort key is "source.name", not the plain "name" used by getSources, so sort keys
   * are not interchangeable between the two list endpoints.
   */
  @Authorize(SecEPermission.AAM_SOURCE_READ)
  @GetMapping(value = "/filtered", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "List sources by general filter", description = "A GET request to list sources by given general filter")
  @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public PagedListWrapper<SourceJson> getSourcesFiltered(@RequestParam final MultiValueMap<String, String> allRequestParams,
                                                         @PageableDefault(sort = "source.name") final Pageable pageable) {
    // Because the map is an unnamed @RequestParam MultiValueMap, Spring fills it with every query
    // parameter, including page, size and sort. The service therefore gets those keys alongside
    // the filter keys and must tell them apart.
    final Page<SourceJson> sources = sourceService.getSourcesFiltered(allRequestParams, pageable);
    // The diamond infers SourceJson from the Page, so the shape matches the unfiltered listing.
    return new PagedListWrapper<>(sources);
  }

  /**
   * Spring prefers the literal routes "/filtered", "/priority" and "/numbers" over this
   * "{sourceId}" pattern, so those GETs never land here; a non-numeric id fails Integer conversion
   * before the service is called.
   */
  @Authorize(SecEPermission.AAM_SOURCE_READ)
  @GetMapping(value = "/{sourceId}", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "Get source", description = "A GET request to get source")
  @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public SingleWrapper<SourceJson> getSource(@Parameter(description = "ID of source") @PathVariable final Integer sourceId) {
    // Whether a missing id yields null or an error is decided inside the service; this method adds
    // no check.
    final SourceJson source = sourceService.getSource(sourceId);
    // A single object is wrapped in SingleWrapper so its JSON envelope matches the other
    // single-item endpoints.
    return new SingleWrapper<SourceJson>(source);
  }

  /**
   * Responds 204 with no body; the log annotation records a DELETE of the source and names its
   * name, type and categoryid attributes.
   */
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @DeleteMapping("/{sourceId}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Delete source", description = "A DELETE request to delete source")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.DELETE, type = DbitfEUpdateType.AAM_DEV_SOURCE,
    specificAttributes = {"name", "type", "categoryid"})
  public void deleteSource(@Parameter(description = "ID of source") @PathVariable final Integer sourceId) {
    // Everything attached to the source is left to the service; the controller does not remove
    // playlist items, payload types or zone links itself.
    sourceService.deleteSource(sourceId);
  }

  /**
   * Replaces the source with the full body; the log annotation records the body and marks
   * contentZones as a specific attribute.
   */
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PutMapping(value = "/{sourceId}", consumes = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Update source", description = "A PUT request to update source")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_DEV_SOURCE,
    specificBody = true,
    specificAttributes = "contentZones")
  public void updateSource(@Parameter(description = "ID of source") @PathVariable final Integer sourceId,
                           @RequestBody final SourceJson sourceJson) {
    // The path id, not any id inside the body, is passed as the target, so the body cannot
    // redirect the update to another source.
    sourceService.updateSource(sourceId, sourceJson);
  }

  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.CREATED)
  @Operation(summary = "Create source", description = "A POST request to create source")
  @ApiResponses(value = {@ApiResponse(responseCode = "201", description = "Created"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.INSERT, type = DbitfEUpdateType.AAM_DEV_SOURCE,
    specificBody = true, specificAttributes = "contentZones", specificAttributesIgnoreNull = true)
  public SingleWrapper<SourceJson> createSource(@RequestBody @Valid final SourceJson sourceJson) {
    // The service returns the created source, which the client can use to learn any values
    // assigned during creation, such as its id.
    final SourceJson createdStreamJson = sourceService.createSource(sourceJson);
    // Wrapped the same way as getSource, so create and read responses have one shape.
    return new SingleWrapper<SourceJson>(createdStreamJson);
  }

  /**
   * Update payload type of given stream.
   *
   * @param sourceId      stream identifier
   * @param payloadTypeId payload type identifier
   * @param payloadTypeJson    payload type
   */
  @Deprecated(since = "4.8", forRemoval = true)
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PutMapping(value = "/{sourceId}/rtpPayloads/{payloadTypeId}",
    consumes = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Update source's payload type", description = "A PUT request to update source's payload type")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public void updatePayloadType(
    @Parameter(description = "ID of source") @PathVariable final Integer sourceId,
    @Parameter(description = "ID of payload type") @PathVariable(value = "payloadTypeId") final Integer payloadTypeId,
    @RequestBody final RtpPayloadTypeJson payloadTypeJson
  ) {
    // Both ids come from the path and the body only carries the new values; the service decides
    // whether the payload type must belong to this source.
    sourceService.updateSourceRtpPayload(sourceId, payloadTypeId, payloadTypeJson);
  }

  /**
   * Refresh NetSource stream.
   *
   * @param sourceId source identifier
   */
  @Deprecated(since = "4.8", forRemoval = true)
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PutMapping(value = "{sourceId}/netSources/refreshStream")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Refresh net source stream", description = "A PUT request to refresh net source stream")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public void cleanNetSourceEntries(@Parameter(description = "ID of source") @PathVariable Integer sourceId) {
    // The mapping has no leading slash, but Spring adds one, so the route still resolves to
    // /webapi/v1/sources/{sourceId}/netSources/refreshStream. The handler takes no body and calls
    // the service's cleanNetSourceEntries for the source.
    sourceService.cleanNetSourceEntries(sourceId);
  }

  /**
   * Delete stream's payload type.
   *
   * @param sourceId      stream identifier
   * @param payloadTypeId payload type identifier
   */
  @Deprecated(since = "4.8", forRemoval = true)
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @DeleteMapping("/{sourceId}/rtpPayloads/{payloadTypeId}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Delete payload type", description = "A DELETE request for deleting an existing a payload type")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public void deletePayloadType(@Parameter(description = "ID of source") @PathVariable Integer sourceId,
                                @Parameter(description = "ID of payload type") @PathVariable(value = "payloadTypeId") Integer payloadTypeId) {
    // No @ConfigurationLog is present, so this removal is not tagged for the configuration log by
    // this method.
    sourceService.deleteSourcePType(sourceId, payloadTypeId);
  }

  /**
   * Add payload type to given stream.
   *
   * @param sourceId   stream identifier
   * @param payloadTypeJson payload type JSON representation
   */
  @Deprecated(since = "4.8", forRemoval = true)
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PostMapping(value = "/{sourceId}/rtpPayloads",
    consumes = MediaType.APPLICATION_JSON_VALUE,
    produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.CREATED)
  @Operation(summary = "Create payload type", description = "A POST request for creating new payload type")
  @ApiResponses(value = {@ApiResponse(responseCode = "201", description = "Created"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public ResponseEntity<SingleWrapper<RtpPayloadTypeJson>> createPayloadType(
    @Parameter(description = "ID of source") @PathVariable Integer sourceId,
    @RequestBody RtpPayloadTypeJson payloadTypeJson
  ) {
    // The parameter is reassigned to the service's return value, so the response reflects what the
    // service created, not the raw request body.
    payloadTypeJson = sourceService.createSourcePType(sourceId, payloadTypeJson);
    // The ResponseEntity carries 201 Created explicitly, and the client receives this status along
    // with the wrapped payload type.
    return new ResponseEntity<>(new SingleWrapper<RtpPayloadTypeJson>(payloadTypeJson), HttpStatus.CREATED);
  }

  /**
   * Get stream's payload type.
   *
   * @param sourceId      stream identifier
   * @param payloadTypeId payload type identifier
   * @return {@link RtpPayloadTypeJson payload type object}
   */
  @Deprecated(since = "4.8", forRemoval = true)
  @Authorize(SecEPermission.AAM_SOURCE_READ)
  @GetMapping(value = "/{sourceId}/rtpPayloads/{payloadTypeId}", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "Get source payload type", description = "A GET request to get source payload type")
  @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public SingleWrapper<RtpPayloadTypeJson> getSourcePtype(@Parameter(description = "ID of source") @PathVariable Integer sourceId,
                                                          @Parameter(description = "ID of payload type") @PathVariable(value = "payloadTypeId") Integer payloadTypeId) {
    // Both ids are passed through; a payload type id that belongs to another source is handled by
    // the service's lookup, not here.
    final RtpPayloadTypeJson payloadTypeJson = sourceService.getSourcePType(sourceId, payloadTypeId);
    // Wrapped in SingleWrapper, like the other single-item reads.
    return new SingleWrapper<RtpPayloadTypeJson>(payloadTypeJson);
  }

  /**
   * Get list of stream's payload types.
   *
   * @param sourceId stream identifier
   * @return list of {@link RtpPayloadTypeJson payload type object}s
   */
  @Deprecated(since = "4.8", forRemoval = true)
  @Authorize(SecEPermission.AAM_SOURCE_READ)
  @GetMapping(value = "/{sourceId}/rtpPayloads", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "List source payload types", description = "A GET request to list source payload types")
  @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public UnpagedCollectionWrapper<RtpPayloadTypeJson> getSourcePtypes(@Parameter(description = "ID of source") @PathVariable Integer sourceId) {
    // The whole list is loaded at once; there is no Pageable here because a source's payload types
    // are fetched as one collection.
    final List<RtpPayloadTypeJson> streams = sourceService.getSourcePTypes(sourceId);
    // UnpagedCollectionWrapper marks the response as a complete collection, unlike the
    // PagedListWrapper of the listing endpoints.
    return new UnpagedCollectionWrapper<RtpPayloadTypeJson>(streams);
  }

  /**
   * A playlist item change is logged as an UPDATE of the owning source with the event type
   * PLAYLIST_ITEM_REMOVE, not as a delete of a separate entity.
   */
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @DeleteMapping("/{sourceId}/playlistItems/{itemId}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Delete playlist item", description = "A DELETE request to delete existing playlist item")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_DEV_SOURCE,
    specificEventType = NetspkEAamConfigLogType.PLAYLIST_ITEM_REMOVE)
  public void deletePlaylistItem(@Parameter(description = "ID of source") @PathVariable Integer sourceId,
                                 @Parameter(description = "ID of playlist item") @PathVariable Integer itemId) {
    // Passing both ids lets the service resolve the item within the given source's playlist.
    sourceService.deletePlaylistItem(sourceId, itemId);
  }

  /**
   * Read-only lookup of one item, scoped by both the source id and the item id.
   */
  @Authorize(SecEPermission.AAM_SOURCE_READ)
  @GetMapping(value = "/{sourceId}/playlistItems/{itemId}", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "Get playlist item", description = "A GET request to get load playlist item")
  @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public SingleWrapper<PlaylistItemJson> getPlaylistItem(@Parameter(description = "ID of source") @PathVariable Integer sourceId,
                                                         @Parameter(description = "ID of playlist item") @PathVariable Integer itemId) {
    // The item is returned as PlaylistItemJson, a different type from the PlaylistItemBitJson used
    // when adding.
    final PlaylistItemJson playlistItemJson = sourceService.getPlaylistItem(sourceId, itemId);
    // Wrapped like the other single reads.
    return new SingleWrapper<PlaylistItemJson>(playlistItemJson);
  }

  /**
   * The log annotation records the addition as an UPDATE of the source with event type
   * PLAYLIST_ITEM_ADD.
   */
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PostMapping(value = "/{sourceId}/playlistItems", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "Add playlist item", description = "A POST request to add playlist item")
  @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_DEV_SOURCE,
    specificEventType = NetspkEAamConfigLogType.PLAYLIST_ITEM_ADD)
  public ResponseEntity<SingleWrapper<PlaylistItemBitJson>> addPlaylistItem(@Parameter(description = "ID of source") @PathVariable Integer sourceId,
                                                                            @RequestBody PlaylistItemBitJson playlistItemBitJson) {
    // The request and response are both PlaylistItemBitJson; the response is the service's version
    // of the added item.
    final PlaylistItemBitJson playlistItemShortJsonResp = sourceService.addPlaylistItem(sourceId, playlistItemBitJson);
    // The status sent to the client is the 201 Created carried by this ResponseEntity.
    return new ResponseEntity<>(new SingleWrapper<PlaylistItemBitJson>(playlistItemShortJsonResp), HttpStatus.CREATED);
  }

  /**
   * Batch counterpart of addPlaylistItem, logged with the same PLAYLIST_ITEM_ADD event type.
   */
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PostMapping(value = "/{sourceId}/playlistBatchItems", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "Add playlist items", description = "A POST request to add playlist items in bulk")
  @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_DEV_SOURCE,
    specificEventType = NetspkEAamConfigLogType.PLAYLIST_ITEM_ADD)
  public ResponseEntity<SingleWrapper<PlaylistItemPackJson>> addPlaylistItems(@Parameter(description = "ID of source") @PathVariable Integer sourceId,
                                                                              @RequestBody PlaylistItemPackJson playlistItemPackJson) {
    // The parameter is reassigned to the service's result, so the returned pack is the one the
    // service produced rather than the one posted.
    playlistItemPackJson = sourceService.addPlaylistItems(sourceId, playlistItemPackJson);
    // As with the single add, the ResponseEntity sets 201 Created on the response.
    return new ResponseEntity<>(new SingleWrapper<>(playlistItemPackJson), HttpStatus.CREATED);
  }

  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PutMapping(value = "/{sourceId}/playlistBatchItems",
    consumes = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Update playlist items", description = "A PUT request to update playlist items in bulk")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public void updatePlaylistItems(
    @Parameter(description = "ID of source") @PathVariable final Integer sourceId,
    @RequestBody final PlaylistItemPackJson playlistItemPackJson) {
    // The pack is handed to the service's orderPlaylistItems, so this PUT goes through that method
    // rather than through a general update.
    sourceService.orderPlaylistItems(sourceId, playlistItemPackJson);
  }


  /**
   * This DELETE carries a request body listing the items, so clients must send the pack as the
   * body; path ids alone are not enough.
   */
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @DeleteMapping("/{sourceId}/playlistBatchItems")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Delete playlist items", description = "A DELETE request to delete existing playlist items")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_DEV_SOURCE,
    specificEventType = NetspkEAamConfigLogType.PLAYLIST_ITEM_REMOVE)
  public void deletePlaylistItems(@Parameter(description = "ID of source") @PathVariable Integer sourceId,
                                  @RequestBody PlaylistItemPackJson playlistItemPackJson) {
    // The service receives the whole pack and decides which entries to remove from this source.
    sourceService.deletePlaylistItems(sourceId, playlistItemPackJson);
  }

  /**
   * Add media hardware to stream.
   *
   * @param sourceId  stream identifier
   * @param mediaHwId media hardware identifier
   */
  @Deprecated(since = "4.8", forRemoval = true)
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PutMapping(value = "/{sourceId}/mediaHws/{mediaHwId}",
    consumes = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Add media hardware", description = "A PUT request to add media hardware to source")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public void addMediaHw(
    @Parameter(description = "ID of source") @PathVariable Integer sourceId,
    @Parameter(description = "ID of Media hardware") @PathVariable(value = "mediaHwId") Integer mediaHwId
  ) {
    // Both ids come from the path and there is no body; the link between the source and the media
    // hardware is made by the service.
    sourceService.addMediaHw(sourceId, mediaHwId);
  }

  /**
   * Remove media hardware from stream.
   *
   * @param sourceId  stream identifier
   * @param mediaHwId media hardware identifier
   */
  @Deprecated(since = "4.8", forRemoval = true)
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @DeleteMapping(value = "/{sourceId}/mediaHws/{mediaHwId}",
    consumes = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Delete media hardware", description = "A DELETE request to remove media hardware from source")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public void removeMediaHw(
    @Parameter(description = "ID of source") @PathVariable Integer sourceId,
    @Parameter(description = "ID of Media hardware") @PathVariable(value = "mediaHwId") Integer mediaHwId
  ) {
    // Mirror of addMediaHw: same path shape, same two ids, with the link removed by the service.
    sourceService.removeMediaHw(sourceId, mediaHwId);
  }

  /**
   * Get source with priority.
   *
   * @return list of sources with priority
   */
  @Authorize(SecEPermission.AAM_SOURCE_READ)
  @GetMapping(value = "/priority", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "List source with priority", description = "A GET request to list source with given priority group")
  @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public PagedListWrapper<ZoneSourceGlobJson> getSourcesWithPriority(@RequestParam final NetspkEAamSourceCategory category,
                                                                     @RequestParam final List<NetspkEAamZoneType> zoneTypes) {
    // category and zoneTypes are required request parameters, so a request missing either fails
    // before this line. There is no Pageable, so the service returns its full result.
    final List<ZoneSourceGlobJson> sourcesWithPriority = sourceService.getSourcesWithPriority(category, zoneTypes);
    // The plain List is wrapped in PagedListWrapper for a consistent envelope, although no paging
    // was applied.
    return new PagedListWrapper<>(sourcesWithPriority);
  }

  /**
   * Change stream priority.
   *
   * @param srcId       source identifier
   * @param priorityGroup priority group
   * @param precedingId   preceding stream identifier
   */
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PostMapping(value = "/priority/{srcId}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Change source priority", description = "A POST request to change priority of source")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_DEV_SOURCE,
    specificEventType = NetspkEAamConfigLogType.SOURCE_PRIORITY_CHANGE, specificParamNames = "priorityGroup")
  public void changePriority(@Parameter(description = "ID of source") @PathVariable int srcId,
                             @RequestParam(required = false) SourcePriorityGroup priorityGroup,
                             @RequestParam(required = false) Integer precedingId) {
    // srcId is a primitive int and must always be present, while priorityGroup and precedingId may
    // each be null and are passed through unchanged. The log annotation records priorityGroup as
    // the specific parameter.
    sourceService.changeSourcePriority(srcId, priorityGroup, precedingId);
  }

  /**
   * Assign stream to zone.
   *
   * @param sourceId   stream identifier
   * @param sourceZone zone in which stream will be assigned
   */
  @Deprecated(since = "4.8", forRemoval = true)
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PostMapping(value = "/{sourceId}/assignToZone", consumes = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.CREATED)
  @Operation(summary = "Assign source to zone", description = "A POST request to assign source to zone")
  @ApiResponses(value = {@ApiResponse(responseCode = "201", description = "Created"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public void assignToZone(@Parameter(description = "ID of source") @PathVariable("sourceId") int sourceId,
                           @RequestBody SourceZoneJson sourceZone) {
    // Returns void with 201 Created, so the client gets that status with an empty body. The zone
    // data comes only from the body and the source id from the path.
    sourceService.assignToZone(sourceId, sourceZone);
  }

  /**
   * Responds with the SourceZoneJson object itself rather than a SingleWrapper, so its JSON has no
   * envelope.
   */
  @Authorize(SecEPermission.AAM_SOURCE_READ)
  @GetMapping(value = "/{sourceId}/sourceZone", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "List source zones", description = "A GET request to list zone where given source is assigned")
  @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public SourceZoneJson getSourceZones(@Parameter(description = "ID of source") @PathVariable int sourceId) {
    // The primitive int path variable cannot be null, so the service always receives a concrete
    // id.
    return sourceService.getSourceZones(sourceId);
  }

  /**
   * Accepts only the application/merge-patch+json content type, and is logged like updateSource
   * with the body recorded and contentZones marked.
   */
  @Authorize(SecEPermission.AAM_SOURCE_WRITE)
  @PatchMapping(value = "/{sourceId}", consumes = "application/merge-patch+json")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Merge source", description = "A PATCH request for updating an existing source")
  @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "No content"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_DEV_SOURCE,
    specificBody = true,
    specificAttributes = "contentZones")
  public void mergeSource(
    @Parameter(description = "ID of source") @PathVariable final int sourceId,
    @Schema(example = """
        {
          "name": "New name"
        }
        """) @RequestBody
    final JsonMergePatch jsonMergePatch) {
    // Under JSON merge patch rules, members in the patch replace the stored values, members set to
    // null are removed, and absent members stay untouched. For example, {"name": "New name"}
    // changes only the name. Applying the patch to the current source is left to the service.
    sourceService.mergeSource(sourceId, jsonMergePatch);
  }

  // ======================
  // GET used phone numbers
  // ======================

  @GetMapping(value = "/numbers", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "List used phone numbers", description = "A GET request to list used phone numbers")
  @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Ok"),
    @ApiResponse(responseCode = "401", description = "Unauthorized",
      content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
  public List<String> getNumbers() {
    // The list is returned bare, not wrapped, so the JSON body is a top-level array of strings.
    return sourceService.getNumbers();
  }

}
