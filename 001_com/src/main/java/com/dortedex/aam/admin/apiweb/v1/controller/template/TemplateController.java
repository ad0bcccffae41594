/*
 * Manages templates and schedules them onto zones through a JSON REST API under
 * /webapi/v1/templates, with each handler forwarding its path values and body to TemplateService.
 * Create, update, delete, read and duplicate endpoints declare template permissions. The schedule,
 * unschedule, reschedule and day-exception endpoints declare both scheduler-write and
 * template-read. Class-level @Validated lets Spring's method validation check parameter
 * constraints such as @TemplateExists and @ZoneExists before a handler body runs, and @Valid
 * bodies are bean-validated. Of all the handlers, only scheduleTemplate is synchronized.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.template;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.template.TemplateJson;
import com.dortedex.aam.admin.api.json.template.TemplatePatchJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.PeriodSchedulerJson;
import com.dortedex.aam.admin.service.TemplateService;
import com.dortedex.aam.admin.validation.annotation.TemplateExists;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.beans.ConstructorProperties;
import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.lang.Nullable;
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

import static cz.nn.common.enums.DbitfEUpdateEvent.DELETE;
import static cz.nn.common.enums.DbitfEUpdateEvent.INSERT;
import static cz.nn.common.enums.DbitfEUpdateEvent.UPDATE;
import static cz.nn.common.enums.DbitfEUpdateType.AAM_TMPL;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType.TEMPLATE_RESCHEDULED;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType.TEMPLATE_SCHEDULED;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType.TEMPLATE_UNSCHEDULED;
import static cz.nn.netspeaker.common.gen.enums.SecEPermission.AAM_SCHEDULER_WRITE;
import static cz.nn.netspeaker.common.gen.enums.SecEPermission.AAM_TEMPLATE_READ;
import static cz.nn.netspeaker.common.gen.enums.SecEPermission.AAM_TEMPLATE_WRITE;

@RestController
@RequestMapping("/webapi/v1/templates")
@Tag(name = "Template", description = "Templates resource is used to prepare template of the schedulers to be used on zones or with implicit targets.")
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties("templateService")}))
@Validated
public class TemplateController {

    // Sole collaborator; every handler below delegates its work to it.
    private final TemplateService templateService;

    // Creates a template from a validated body and answers 201. The response is the TemplateJson
    // returned by the service, not the request object.
    @Authorize(AAM_TEMPLATE_WRITE)
    @Operation(summary = "Create a Template", description = "A POST request for creating the template.")
    @ApiResponses(@ApiResponse(responseCode = "201", description = "Created"))
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ConfigurationLog(value = INSERT, type = AAM_TMPL)
    public TemplateJson createTemplate(@Valid @RequestBody TemplateJson templateJson) {
        return templateService.createTemplate(templateJson);
    }

    // Full replacement by id. The body is validated as on create, and the service's result is
    // returned with the default 200 status.
    @Authorize(AAM_TEMPLATE_WRITE)
    @Operation(summary = "Update a Template", description = "A PUT request for updating the template.")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
    @PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE, value = "{templateId}")
    @ConfigurationLog(value = UPDATE, type = AAM_TMPL)
    public TemplateJson updateTemplate(@Parameter(description = "ID of the template") @PathVariable long templateId,
                                       @Valid @RequestBody TemplateJson templateJson) {
        return templateService.updateTemplate(templateId, templateJson);
    }

    // Partial update in JSON Merge Patch form. The mapping only matches a Content-Type of
    // application/merge-patch+json, so Spring refuses a plain application/json PATCH with 415. The
    // body type TemplatePatchJson is separate from the TemplateJson used by create and put.
    @Authorize(AAM_TEMPLATE_WRITE)
    @Operation(summary = "Update a Template", description = "A PUT request for updating the template.")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
    @PatchMapping(consumes = "application/merge-patch+json", produces = MediaType.APPLICATION_JSON_VALUE, value = "{templateId}")
    @ConfigurationLog(value = UPDATE, type = AAM_TMPL)
    public TemplateJson patchTemplate(@Parameter(description = "ID of the template") @PathVariable long templateId,
                                      @Valid @RequestBody TemplatePatchJson templateJson) {
        return templateService.patchTemplate(templateId, templateJson);
    }

    // Deletes only the template. No @ResponseStatus is set, so success is 200 with an empty body.
    @Authorize(AAM_TEMPLATE_WRITE)
    @Operation(summary = "Delete a Template", description = "A DELETE request for deleting the template.")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
    @DeleteMapping("{templateId}")
    @ConfigurationLog(value = DELETE, type = AAM_TMPL, specificAttributes = "name")
    public void deleteTemplate(@Parameter(description = "ID of the template") @PathVariable long templateId) {
        templateService.deleteTemplate(templateId);
    }

    // Deletes the template and, according to its operation description, unschedules it everywhere,
    // answering 204 instead of the plain delete's 200. "/5/unschedule" is a route of its own, not
    // a parameter of the plain delete.
    @Authorize(AAM_TEMPLATE_WRITE)
    @Operation(summary = "Delete and unschedule a Template", description = "A DELETE request for deleting the template and unscheduling it from all places where it was scheduled on.")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "OK"))
    @DeleteMapping("{templateId}/unschedule")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DELETE, type = AAM_TMPL, specificAttributes = "name")
    public void deleteUnscheduleTemplate(@Parameter(description = "ID of the template") @PathVariable long templateId) {
        templateService.deleteUnscheduleTemplate(templateId);
    }

    // Single-template read; the @TemplateExists constraint on the id is checked through method
    // validation before the service lookup.
    @Authorize(AAM_TEMPLATE_READ)
    @Operation(summary = "Retrieve a Template", description = "A GET request to get data of existing template.")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
    @GetMapping(value = "{templateId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public TemplateJson getTemplate(@Parameter(description = "ID of template") @PathVariable @TemplateExists long templateId) {
        return templateService.getTemplate(templateId);
    }

    // Returns all templates as a bare JSON array, with no collection envelope and no paging.
    @Authorize(AAM_TEMPLATE_READ)
    @Operation(summary = "Retrieve all Templates", description = "A GET request to get data of all templates.")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public List<TemplateJson> getTemplates() {
        return templateService.getTemplates();
    }

    // Schedules a template on a zone and answers 201. The method is synchronized on this
    // controller instance, so schedule requests reaching the same bean run one after another. The
    // unschedule, reschedule and day-exception handlers are not synchronized and can overlap with
    // it. Here the body is required and bean-validated.
    @Authorize({AAM_SCHEDULER_WRITE, AAM_TEMPLATE_READ})
    @Operation(summary = "Schedule a Template on Zone",
            description = "A POST request for scheduling the template on a zone. " +
                    "Optionally can be set scheduler with start and end dates to limit the scheduling of the events.")
    @ApiResponses(@ApiResponse(responseCode = "201", description = "Created"))
    @PostMapping(value = "/{templateId}/scheduleOn/{zoneId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ConfigurationLog(value = UPDATE, type = AAM_TMPL, specificParamNames = "zoneId", specificEventType = TEMPLATE_SCHEDULED)
    public synchronized void scheduleTemplate(@Parameter(description = "ID of template") @PathVariable @TemplateExists long templateId,
                                              @Parameter(description = "ID of zone") @PathVariable @ZoneExists int zoneId,
                                              @Valid @RequestBody PeriodSchedulerJson periodSchedulerJson) {
        // Ids are passed as received: templateId as long and zoneId as int.
        templateService.scheduleTemplate(templateId, zoneId, periodSchedulerJson);
    }

    // Removes what scheduling created on the zone and answers 204. Because the body is marked
    // @Nullable, Spring treats it as optional. An empty body binds as null, skips validation and
    // reaches the service as null.
    @Authorize({AAM_SCHEDULER_WRITE, AAM_TEMPLATE_READ})
    @Operation(summary = "Unschedule a Template from a Zone",
            description = "A POST request for unscheduling the template from a zone. " +
                    "It deletes all events and schedulers created when scheduling the template on the zone." +
                    "If the scheduler is added in the request body here it searches for exact match of schedulers end and start dates and deletes only exact matches. " +
                    "Throws error if no exact matches are found.")
    @ApiResponses(@ApiResponse(responseCode = "201", description = "Created"))
    @PostMapping(value = "/{templateId}/unscheduleOn/{zoneId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = UPDATE, type = AAM_TMPL, specificParamNames = "zoneId", specificEventType = TEMPLATE_UNSCHEDULED)
    public void unscheduleTemplate(@Parameter(description = "ID of template") @PathVariable @TemplateExists long templateId,
                                   @Parameter(description = "ID of zone") @PathVariable @ZoneExists int zoneId,
                                   @Valid @RequestBody @Nullable PeriodSchedulerJson periodSchedulerJson) {
        // zoneId is widened to long for this call, while schedule and reschedule pass it as int;
        // widening loses nothing, so zone 42 arrives as 42L.
        templateService.unscheduleTemplate(templateId, (long) zoneId, periodSchedulerJson);
    }

    // Unschedules and then schedules in one request, answering 204. As in unscheduleTemplate, the
    // body may be absent, and keepexceptions is an optional query flag.
    @Authorize({AAM_SCHEDULER_WRITE, AAM_TEMPLATE_READ})
    @Operation(summary = "Reschedule a Template on a Zone",
            description = "A POST request for unscheduling and then scheduling the template on a zone. " +
                    "It deletes all events and schedulers created when scheduling the template on the zone. " +
                    "It then schedules a new scheduler according to start and end dates in the scheduler posted in the body. ")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "No Content"))
    @PostMapping(value = "/{templateId}/rescheduleOn/{zoneId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = UPDATE, type = AAM_TMPL, specificParamNames = "zoneId", specificEventType = TEMPLATE_RESCHEDULED)
    public void rescheduleTemplate(@Parameter(description = "ID of template") @PathVariable @TemplateExists long templateId,
                                   @Parameter(description = "ID of zone") @PathVariable @ZoneExists int zoneId,
                                   @Valid @RequestBody @Nullable PeriodSchedulerJson periodSchedulerJson,
                                   @RequestParam(value = "keepexceptions", required = false) Boolean keepexceptions) {
        // keepexceptions is a boxed Boolean passed through unchanged. ?keepexceptions=true gives
        // TRUE, ?keepexceptions=false gives FALSE, and omitting it gives null, which leaves the
        // default to the service.
        templateService.rescheduleTemplate(templateId, zoneId, periodSchedulerJson, keepexceptions);
    }

    // Deep-copies an existing template under the name given in the required name query parameter.
    // A request without that parameter fails with 400 before the service is called. A
    // JsonProcessingException from the service propagates out of the handler unchanged.
    @Authorize(AAM_TEMPLATE_WRITE)
    @Operation(summary = "Deep clone template", description = "A POST to clone the template.")
    @ApiResponses(@ApiResponse(responseCode = "201", description = "Created"))
    @ResponseStatus(HttpStatus.CREATED)
    @PostMapping(value = "/{templateId}/duplicate", produces = MediaType.APPLICATION_JSON_VALUE)
    public TemplateJson duplicateTemplate(@Parameter(description = "ID of template") @PathVariable @TemplateExists long templateId,
                                          @RequestParam String name) throws JsonProcessingException {
        return templateService.duplicateTemplate(templateId, name);
    }

    // Adds a one-day gap to the event series that the template produced on the zone and answers
    // 201. exceptionDate is a required query parameter converted to LocalDate by Spring, so a
    // missing or unconvertible value is rejected before the service runs.
    @Authorize({AAM_SCHEDULER_WRITE, AAM_TEMPLATE_READ})
    @Operation(summary = "Create an exception (a hole in the event series) scheduled from the template on the zone")
    @ApiResponses(@ApiResponse(responseCode = "201", description = "Created"))
    @PostMapping(value = "/{templateId}/createDayException/{zoneId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ConfigurationLog(value = UPDATE, type = AAM_TMPL, specificParamNames = "zoneId", specificEventType = TEMPLATE_UNSCHEDULED)
    public void createDayException(@Parameter(description = "ID of template") @PathVariable @TemplateExists long templateId,
                                   @Parameter(description = "ID of zone") @PathVariable @ZoneExists int zoneId,
                                   @RequestParam(required = true) LocalDate exceptionDate) {
        // Template, zone and date are forwarded together, and the service decides which events
        // fall on that date.
        templateService.createDayException(templateId, zoneId, exceptionDate);
    }

}
