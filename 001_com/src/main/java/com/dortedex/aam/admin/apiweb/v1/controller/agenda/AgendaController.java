/*
 * REST endpoints under /webapi/v1/agenda that return the ongoing and planned items for a date,
 * select a source for an event, start or stop an event, or stop a session. Each endpoint is
 * guarded by an agenda read or write permission, and each write is also recorded by a
 * configuration-log annotation. Reads and source selection go straight to AgendaService. Start and
 * stop calls get a command id from the service and then block the request thread, polling
 * checkCommand every 50 ms for at most 10 seconds. The response comes back only after that, and a
 * timeout still returns 200 because nothing is thrown.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.agenda;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.agenda.AgendaItemJson;
import com.dortedex.aam.admin.service.AgendaService;
import com.dortedex.aam.admin.validation.annotation.SourceNumberValid;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDate;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Validated
@Tag(name = "Agenda", description = "Agenda resource is used to get data about ongoing and planned streams.")
@RestController
@RequestMapping(value = "/webapi/v1/agenda")
public class AgendaController {

  /**
   * Sleep between two checkCommand calls in waitForCommand, in milliseconds.
   */
  private static final int waitStepMs = 50;
  /**
   * Cap on the summed sleep time. With 50 ms steps the loop sleeps at most 200 times (waitedMs 0
   * to 9950), so the real wait is about 10 s plus the time spent inside checkCommand.
   */
  private static final int maxWaitMs = 10000;
  private final AgendaService agendaService;

  public AgendaController(AgendaService agendaService) {
    this.agendaService = agendaService;
  }

  @Authorize(SecEPermission.AAM_AGENDA_READ)
  @Operation(summary = "Get agenda data",
          description = "A GET request to retrieve list of ongoing and planned items for given date.")
  @GetMapping(produces = APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @ApiResponses(value = {
          @ApiResponse(responseCode = "200", description = "OK"),
          @ApiResponse(responseCode = "401", description = "Unauthorized",
                  content = @Content(schema = @Schema(type = "object",
                          implementation = AxisErrorResponse.class)))})
  public List<AgendaItemJson> getAgendaData(@DateTimeFormat(iso = ISO.DATE) @RequestParam("date") LocalDate date) {
    // The date query parameter is bound as an ISO yyyy-MM-dd date; a value in another form fails
    // binding before the service is called.
    return agendaService.getAgendaData(date);
  }

  @Authorize(SecEPermission.AAM_AGENDA_WRITE)
  @Operation(summary = "Switch source for playing event",
          description = "A POST request to switch source for playing event")
  @PostMapping(produces = APPLICATION_JSON_VALUE, value = "{eventId}/selectsource/{sourceNumber}")
  @ResponseStatus(HttpStatus.OK)
  @ApiResponses(value = {
          @ApiResponse(responseCode = "200", description = "OK"),
          @ApiResponse(responseCode = "404", description = "Object not found"),
          @ApiResponse(responseCode = "401", description = "Unauthorized",
                  content = @Content(schema = @Schema(type = "object",
                          implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.DB_ITF_SCHEDULER_CALENDAR,
          specificEventType = NetspkEAamConfigLogType.AGENDA_SOURCE_SET, specificParamNames = "sourceNumber",
          specificAttributes = "scheduler.name", specificAttributesUnwrap = true)
  public void selectSource(@PathVariable int eventId,
                           @PathVariable @SourceNumberValid int sourceNumber) {
    // Unlike start and stop, this returns as soon as the service call does, with no command
    // polling.
    agendaService.selectSource(eventId, sourceNumber);
  }

  @Authorize(SecEPermission.AAM_AGENDA_WRITE)
  @Operation(summary = "Stop playing event", description = "A POST request to stop playing event")
  @PostMapping(produces = APPLICATION_JSON_VALUE, value = "{eventId}/stop")
  @ResponseStatus(HttpStatus.OK)
  @ApiResponses(value = {
          @ApiResponse(responseCode = "200", description = "OK"),
          @ApiResponse(responseCode = "404", description = "Object not found"),
          @ApiResponse(responseCode = "401", description = "Unauthorized",
                  content = @Content(schema = @Schema(type = "object",
                          implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.DB_ITF_SCHEDULER_CALENDAR,
          specificEventType = NetspkEAamConfigLogType.AGENDA_EVENT_STOP,
          specificAttributes = "scheduler.name", specificAttributesUnwrap = true)
  public void stopEvent(@PathVariable int eventId) throws InterruptedException {
    // The service hands back a command id, and waitForCommand then holds the HTTP response while
    // checkCommand reports that command as still pending, up to the wait limit.
    var commandId = agendaService.stopEvent(eventId);
    waitForCommand(commandId);
  }

  @Authorize(SecEPermission.AAM_AGENDA_WRITE)
  @Operation(summary = "Stop playing session", description = "A POST request to stop playing session")
  @PostMapping(produces = APPLICATION_JSON_VALUE, value = "{sessionId}/stopSession")
  @ResponseStatus(HttpStatus.OK)
  @ApiResponses(value = {
          @ApiResponse(responseCode = "200", description = "OK"),
          @ApiResponse(responseCode = "404", description = "Object not found"),
          @ApiResponse(responseCode = "401", description = "Unauthorized",
                  content = @Content(schema = @Schema(type = "object",
                          implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.DELETE, type = DbitfEUpdateType.AAM_SESSION,
          specificEventType = NetspkEAamConfigLogType.AGENDA_SESSION_STOP,
          specificAttributes = "aamDevSource.name", specificAttributesUnwrap = true)
  public void stopSession(@PathVariable int sessionId) throws InterruptedException {
    // Same wait as stopEvent, here for the command that stops the session.
    var commandId = agendaService.stopSession(sessionId);
    waitForCommand(commandId);
  }

  @Authorize(SecEPermission.AAM_AGENDA_WRITE)
  @Operation(summary = "Start playing event",
          description = "A POST request to start playing event")
  @PostMapping(produces = APPLICATION_JSON_VALUE, value = "{eventId}/start")
  @ResponseStatus(HttpStatus.OK)
  @ApiResponses(value = {
          @ApiResponse(responseCode = "200", description = "OK"),
          @ApiResponse(responseCode = "404", description = "Object not found"),
          @ApiResponse(responseCode = "401", description = "Unauthorized",
                  content = @Content(schema = @Schema(type = "object",
                          implementation = AxisErrorResponse.class)))})
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.DB_ITF_SCHEDULER_CALENDAR,
          specificEventType = NetspkEAamConfigLogType.AGENDA_EVENT_START,
          specificAttributes = "scheduler.name", specificAttributesUnwrap = true)
  public void startEvent(@PathVariable int eventId) throws InterruptedException {
    // Same wait as stopEvent, here for the command that starts the event.
    var commandId = agendaService.startEvent(eventId);
    waitForCommand(commandId);
  }

  /**
   * Polls until the command is no longer pending or the maximum wait time elapses.
   */
  private void waitForCommand(Integer commandId) throws InterruptedException {
    // The condition runs before each sleep, so a command that has already finished costs one
    // checkCommand call and no sleep. waitedMs counts only sleep time, not the time spent in
    // checkCommand.
    for (int waitedMs = 0; waitedMs < maxWaitMs && agendaService.checkCommand(commandId);
            waitedMs += waitStepMs) {
      // An interrupt during the sleep is not caught here; it leaves the endpoint as
      // InterruptedException.
      Thread.sleep(waitStepMs);
    }
  }
}
