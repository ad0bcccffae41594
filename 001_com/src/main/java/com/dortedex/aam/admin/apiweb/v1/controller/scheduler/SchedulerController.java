/*
 * Exposes the scheduler REST API under /webapi/v1/schedulers, and every endpoint hands its request
 * straight to SchedulerService. Full schedulers travel as SchedulerJson; the simpler single-day
 * schedulers used in templates travel as DaySchedulerJson under the dayScheduler sub-paths. Before
 * the method body runs, a permission check applies through @Authorize: writes need
 * AAM_SCHEDULER_WRITE and reads need AAM_SCHEDULER_READ. Path ids are then checked for existence,
 * and bodies marked @Valid get bean validation. Create, update and delete calls also carry
 * @ConfigurationLog so the change is recorded in the configuration log.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.ReplaceSourceJson;
import com.dortedex.aam.admin.api.json.template.DaySchedulerJson;
import com.dortedex.aam.admin.service.SchedulerService;
import com.dortedex.aam.admin.validation.annotation.SchedulerExists;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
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

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/webapi/v1/schedulers"})
@Tag(name="Scheduler", description = "Scheduler resource is used to set the moment when the source should play into zone.")
@Validated
public class SchedulerController {

  // This is the controller's only collaborator and all of its state; the controller keeps nothing
  // between requests.
  private final SchedulerService schedulerService;

  // The service is passed in through the constructor, so the field is set once and never
  // reassigned.
  public SchedulerController(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  // @Valid runs the SchedulerJson constraints before the service is called, including the
  // source-count and time checks. The log reads the identity from daySchedulerJson.id because
  // SchedulerJson keeps its id inside that embedded object rather than in a field of its own.
  @Authorize(SecEPermission.AAM_SCHEDULER_WRITE)
  @Operation(summary = "Create a Scheduler", description = "A POST request for creating the scheduler.")
  @ApiResponses({
      @ApiResponse(responseCode = "201", description = "Created")
  })
  @PostMapping(produces = "application/json", consumes = "application/json")
  @ResponseStatus(HttpStatus.CREATED)
  @ConfigurationLog(
      value = DbitfEUpdateEvent.INSERT, type = DbitfEUpdateType.DB_ITF_SCHEDULERS, identityField = "daySchedulerJson.id"
      , specificReturn = true, specificAttributes = "zoneId"
      )
  public SingleWrapper<SchedulerJson> createScheduler(@RequestBody @Valid SchedulerJson schedulerJson) {
    SchedulerJson scheduler = this.schedulerService.createScheduler(schedulerJson);
    // The full scheduler comes back inside a SingleWrapper, while the dayScheduler endpoints
    // return a bare DaySchedulerJson or a list of them.
    return new SingleWrapper(scheduler);
  }

  // The body has no @Valid, so any DaySchedulerJson constraints are not checked at this layer. The
  // specific event type SCHEDULER_TEMPLATE_CREATE marks template day schedulers apart from full
  // schedulers in the configuration log.
  @Authorize(SecEPermission.AAM_SCHEDULER_WRITE)
  @Operation(summary = "Create a DayScheduler", description = "A POST request for creating the scheduler which specifies only scheduling within one day to be used in templates. Vastly simplified structure and validation.")
  @ApiResponses({
      @ApiResponse(responseCode = "201", description = "Created")
  })
  @PostMapping(value = "dayScheduler", produces = "application/json", consumes = "application/json")
  @ResponseStatus(HttpStatus.CREATED)
  @ConfigurationLog(value = DbitfEUpdateEvent.INSERT, type = DbitfEUpdateType.DB_ITF_SCHEDULERS, specificEventType = NetspkEAamConfigLogType.SCHEDULER_TEMPLATE_CREATE)
  public DaySchedulerJson createDayScheduler(@RequestBody DaySchedulerJson
      daySchedulerJson) {
    return this.schedulerService.createDayScheduler(daySchedulerJson);
  }

  // The id comes only from the path, and @SchedulerExists rejects it first if no such scheduler
  // exists. The body is then validated with the same rules that apply on create.
  @Authorize(SecEPermission.AAM_SCHEDULER_WRITE)
  @Operation(summary = "Update a Scheduler", description = "A PUT request for updating the scheduler.")
  @ApiResponses({
      @ApiResponse(responseCode = "204", description = "No Content")
  })
  @PutMapping(
      consumes = {"application/json"},
      value = {"{schedulerId}"}
  )
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.DB_ITF_SCHEDULERS)
  public void updateScheduler(@Parameter(description = "ID of scheduler") @PathVariable @SchedulerExists int schedulerId, @RequestBody @Valid SchedulerJson schedulerJson) {
    // The path id and the validated body are passed separately, so any id inside the body does not
    // pick the target.
    this.schedulerService.updateScheduler(schedulerId, schedulerJson);
  }

  // This updates only the day part of an existing scheduler. It is logged as
  // SCHEDULER_TEMPLATE_UPDATE rather than as a plain update.
  @Authorize(SecEPermission.AAM_SCHEDULER_WRITE)
  @Operation(summary = "Update a day data of Scheduler", description = "A PUT request for updating the day data of scheduler.")
  @ApiResponses({
      @ApiResponse(responseCode = "204", description = "No Content")
  })
  @PutMapping(
      consumes = {"application/json"},
      value = {"dayScheduler/{schedulerId}"}
  )
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.DB_ITF_SCHEDULERS, specificEventType = NetspkEAamConfigLogType.SCHEDULER_TEMPLATE_UPDATE)
  public void updateDayScheduler(@Parameter(description = "ID of scheduler") @PathVariable @SchedulerExists int schedulerId, @RequestBody @Valid DaySchedulerJson daySchedulerJson) {
    this.schedulerService.updateDayScheduler(schedulerId, daySchedulerJson);
  }

  // The existence check runs before the service, so deleting an unknown id fails validation
  // instead of reaching deleteScheduler.
  @Authorize(SecEPermission.AAM_SCHEDULER_WRITE)
  @Operation(summary = "Delete a Scheduler", description = "A DELETE request for deleting a scheduler.")
  @ApiResponses({
      @ApiResponse(responseCode = "204", description = "No Content")
  })
  @DeleteMapping({"{schedulerId}"})
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @ConfigurationLog(value = DbitfEUpdateEvent.DELETE, type = DbitfEUpdateType.DB_ITF_SCHEDULERS
  , specificAttributes = "name"
  )
  public void deleteScheduler(@Parameter(description = "ID of scheduler") @PathVariable @SchedulerExists int schedulerId) {
    this.schedulerService.deleteScheduler(schedulerId);
  }

  // This reads one full scheduler by id, after the same existence check that the write endpoints
  // use.
  @Authorize(SecEPermission.AAM_SCHEDULER_READ)
  @Operation(summary = "Retrieve a Scheduler", description = "A GET request to get data of existing scheduler which is bound to relation zone-source.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK")
  })
  @GetMapping(
      value = {"{schedulerId}"},
      produces = {"application/json"}
  )
  public SingleWrapper<SchedulerJson> getScheduler(@Parameter(description = "ID of scheduler") @PathVariable @SchedulerExists int schedulerId) {
    SchedulerJson schedulerJson = this.schedulerService.getScheduler(schedulerId);
    return new SingleWrapper(schedulerJson);
  }

  // This returns only the day data of the scheduler as a bare DaySchedulerJson, with no
  // SingleWrapper around it.
  @Authorize(SecEPermission.AAM_SCHEDULER_READ)
  @Operation(summary = "Retrieve a DayScheduler", description = "A GET request to get day data of existing scheduler.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK")
  })
  @GetMapping(
      value = {"dayScheduler/{schedulerId}"},
      produces = {"application/json"}
  )
  public DaySchedulerJson getDayScheduler(@Parameter(description = "ID of scheduler") @PathVariable @SchedulerExists int schedulerId) {
    return this.schedulerService.getDayScheduler(schedulerId);
  }

  // This has no path variable and no filter here, so the service decides which day schedulers are
  // listed.
  @Authorize(SecEPermission.AAM_SCHEDULER_READ)
  @Operation(summary = "Retrieve all DaySchedulers", description = "A GET request to get day data of all existing schedulers.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK")
  })
  @GetMapping(
      value = {"dayScheduler"},
      produces = {"application/json"}
  )
  public List<DaySchedulerJson> getDaySchedulers() {
    return this.schedulerService.getDaySchedulers();
  }

  // This is a POST only because it needs a body; it needs read permission and stores nothing. The
  // method returns nothing, so by the declared responses 204 means no overlap and a conflict is
  // reported as 409 with an AxisErrorResponse body. The body is not marked @Valid, which lets a
  // scheduler that is still incomplete be checked. For an existing scheduler its id goes in the
  // body.
  @Authorize(SecEPermission.AAM_SCHEDULER_READ)
  @Operation(summary = "Check if times are conflicting with another event", description = "A POST request to check if times are conflicting with another event")
  @PostMapping({"checkOverlap"})
  @ApiResponses({@ApiResponse(responseCode = "204", description = "No Content"),
      @ApiResponse(responseCode = "409", description = "Conflict", content = @Content(schema = @Schema(type="object", implementation = AxisErrorResponse.class)))})
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void validateEventTimes(@RequestBody SchedulerJson schedulerJson) {
    this.schedulerService.checkTimesOverlapped(schedulerJson);
  }

  // The category comes from a query parameter and the zone from the path, and both go to the
  // service with the replacement data. Unlike the other write endpoints here, this one carries no
  // @ConfigurationLog.
  @Authorize(SecEPermission.AAM_SCHEDULER_WRITE)
  @Operation(summary = "Update source in schedulers", description = "A PUT request for replacing source used in schedulers.")
  @PutMapping({"replaceSource/{zoneId}"})
  @ApiResponses({
    @ApiResponse(responseCode = "204", description = "No Content")
  })
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void replaceSource(@RequestParam NetspkEAamSourceCategory category, @PathVariable Integer zoneId,
      @RequestBody ReplaceSourceJson replaceSourceJson) {
    this.schedulerService.replaceSource(category, zoneId, replaceSourceJson);
  }
}
