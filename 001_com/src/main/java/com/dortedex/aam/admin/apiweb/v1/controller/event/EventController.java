/*
 * Serves scheduler events over REST under /webapi/v1/events. It lists events for a filter, reports
 * whether any exceptions fall inside a filter, and patches or deletes a single event. Each handler
 * only binds and validates request input, then hands it to the one SchedulerService it holds; the
 * controller keeps no other state. Read permission guards the two GET handlers and write
 * permission guards PATCH and DELETE. Because the class is @Validated, the existence constraints
 * on parameters run before any service call.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.event;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.service.SchedulerService;
import com.dortedex.aam.admin.validation.annotation.EventExists;
import com.dortedex.aam.admin.validation.annotation.SchedulerExists;
import com.dortedex.aam.admin.validation.annotation.SourceExists;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Events", description = "Events resource is used select events based on scheduler definitions. See also "
    + "`schedulers` resource..")
@RestController
@RequestMapping("/webapi/v1/events")
@Validated
public class EventController {

  /**
   * Injected once through the constructor and shared by all four handlers.
   */
  private final SchedulerService schedulerService;

  public EventController(final SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }


  /**
   * Every filter is optional, and the existence checks use required = false, so an omitted id
   * passes validation while an unknown one is rejected. fromExcluding defaults to true and
   * toExcluding to false. Both flags go to the service unchanged, and the service decides how they
   * bound the range.
   */
  @Authorize(SecEPermission.AAM_SCHEDULER_READ)
  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "Get a Events by given parameters", description = "A GET request for list events.")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "OK"),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
  })
  public UnpagedCollectionWrapper<EventJson> getEvents(@RequestParam(value = "zoneId", required = false) @ZoneExists(required = false) final Integer zoneId,
      @RequestParam(value = "sourceId", required = false) @SourceExists(required = false) final Integer sourceId,
      @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) @RequestParam(value = "from", required = false) final LocalDateTime from,
      @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) @RequestParam(value = "to", required = false) final LocalDateTime to,
      @RequestParam(value = "toExcluding", required = false, defaultValue = "false") final boolean toExcluding,
      @RequestParam(value = "fromExcluding", required = false, defaultValue = "true") final boolean fromExcluding,
      @RequestParam(value = "category", required = false) final NetspkEAamSourceCategory category) {
    // toExcluding comes before fromExcluding here; both are boolean, so swapping them would still
    // compile but invert the bounds.
    return this.schedulerService.getEvents(zoneId, sourceId, from, to, toExcluding, fromExcluding, category);
  }

  /**
   * Unlike getEvents, this handler also filters by schedulerId and has no fromExcluding flag, so
   * only the upper bound's inclusion can be chosen.
   */
  @Authorize(SecEPermission.AAM_SCHEDULER_READ)
  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE, path = "exception")
  @ResponseStatus(HttpStatus.OK)
  @Operation(summary = "Get exception flag",
      description = "A GET request to get flag whether there are any exceptions within the filtering constraints.")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "OK"),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
  })
  public SingleWrapper<HasExceptionJson> hasException(@RequestParam(value = "schedulerId", required = false) @SchedulerExists(required = false) final Integer schedulerId,
      @RequestParam(value = "zoneId", required = false) @ZoneExists(required = false) final Integer zoneId,
      @RequestParam(value = "sourceId", required = false) @SourceExists(required = false) final Integer sourceId,
      @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) @RequestParam(value = "from", required = false) final LocalDateTime from,
      @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) @RequestParam(value = "to", required = false) final LocalDateTime to,
      @RequestParam(value = "toExcluding", required = false, defaultValue = "false") final boolean toExcluding,
      @RequestParam(value = "category", required = false) final NetspkEAamSourceCategory category) {
    // The flags go to the service in the same order they are declared above.
    final HasExceptionJson result = this.schedulerService.hasExceptions(schedulerId, zoneId, sourceId, from, to,
        toExcluding, category);
    // The single result is wrapped so the response has the same envelope shape as the other
    // single-object endpoints.
    return new SingleWrapper<>(result);
  }

  /**
   * Accepts only application/merge-patch+json bodies. The logging annotation gets the request body
   * (specificBody = true) and names "from" as its specific attribute.
   */
  @Authorize(SecEPermission.AAM_SCHEDULER_WRITE)
  @PatchMapping(consumes = "application/merge-patch+json", value = "{eventId}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Update event", description = "A PATCH request for updating of event.")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "No Content"),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
  })
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.DB_ITF_SCHEDULER_CALENDAR, specificBody = true, specificAttributes = "from")
  public void updateEvent(@Parameter(description = "ID of event") @PathVariable @EventExists final int eventId,
      @RequestBody @Valid final EventJson eventJson) {
    // eventId has already passed @EventExists, and the body has passed @Valid, including the
    // class-level @EventTimes, before this call runs.
    this.schedulerService.updateEvent(eventId, eventJson);
  }

  /**
   * The logging annotation names "scheduler.name" and "starttime" as the attributes to unwrap and
   * record for the deleted event.
   */
  @Authorize(SecEPermission.AAM_SCHEDULER_WRITE)
  @DeleteMapping(value = "{eventId}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Delete event", description = "A DELETE request for deletion of event.")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "No Content"),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
  })
  @ConfigurationLog(value = DbitfEUpdateEvent.DELETE, type = DbitfEUpdateType.DB_ITF_SCHEDULER_CALENDAR,
      specificAttributes = {"scheduler.name", "starttime"}, specificAttributesUnwrap = true)
  public void deleteEvent(@Parameter(description = "ID of event") @PathVariable @EventExists final int eventId) {
    // The event id is checked by @EventExists first, so the service is only asked to delete an id
    // that passed that check.
    this.schedulerService.deleteEvent(eventId);
  }

}
