/*
 * Serves a read-only, paged listing of recorded events under /webapi/v1/eventLogs. The single GET
 * handler turns the request's paging parameters into a Pageable, asks EventLogService for one
 * page, and hands that result with its meta part to ResponseHandler. ResponseHandler builds the
 * 200 response from the body and the pagination information, which the API docs list as the
 * Pagination-Count, Pagination-Page and Pagination-Limit headers.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.logs;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.api.json.EventLogJson;
import com.dortedex.aam.admin.publicapi.ResponseHandler;
import com.dortedex.aam.admin.service.EventLogService;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint for retrieving event logs
 */
@Tag(name = "EventLogs", description = "Event Logs resource is used to get overview about what happened in past and who did it.")
@RestController
@RequestMapping("/webapi/v1/eventLogs")
public class EventLoggerController {

  /**
   * Set once by the constructor and final, so the controller holds no other state between
   * requests.
   */
  private final EventLogService eventLogService;

  public EventLoggerController(EventLogService eventLogService) {
    this.eventLogService = eventLogService;
  }

  /**
   * Requires the log-read permission. When the client sends no page, size or sort, Spring Data's
   * defaults apply: page 0, 10 items, ascending by the time property. For example, ?page=2&size=5
   * returns items 11 to 15 in time order.
   */
  @Authorize(SecEPermission.AAM_LOGS_READ)
  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "Get event logs", description = "Returns object with paged data about events")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK", headers = {
          @Header(name = "Pagination-Count", description = "Total number of items"),
          @Header(name = "Pagination-Page", description = "Current page"),
          @Header(name = "Pagination-Limit", description = "Number of items per page")}),
      @ApiResponse(responseCode = "401", description = "Unauthorized",
          content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
  })
  public ResponseEntity<EventLogJson> getEventLog(@PageableDefault(sort = "time") Pageable pageable) {
    EventLogJson eventLogJson = eventLogService.getEventLogs(pageable);
    // The meta object comes from the same result as the body, so the pagination values are derived
    // from the page actually returned.
    return new ResponseHandler().addPaginationHeaders(HttpStatus.OK, eventLogJson, eventLogJson.getMeta());
  }
}
