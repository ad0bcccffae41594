/*
 * Exposes template sets over HTTP as a thin layer: each handler binds the path id, JSON body and
 * query flags and hands them unchanged to TemplateSetService, whose result becomes the response.
 * Before any service call, bean validation checks the body and the TemplateSetExists constraint
 * checks the path id. The service is therefore reached only with input that passed both checks.
 * Write handlers need the write permission and carry a ConfigurationLog annotation that records
 * the change. Read handlers need only the read permission and record nothing. The optional
 * reschedule and keepExceptions flags go with every create, update and delete, and the service
 * decides what they mean, including when they are absent.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.template;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.template.TemplateSetJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;
import com.dortedex.aam.admin.service.TemplateSetService;
import com.dortedex.aam.admin.validation.annotation.TemplateSetExists;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Validated on the class makes Spring enforce constraint annotations on method parameters, such as
 * TemplateSetExists on the path ids. A failed check ends the request before the handler body runs.
 */
@RestController
@RequestMapping(path = "/webapi/v1/templateSets")
@Tag(name = "Template", description = "TemplateSets resource is used to prepare templateSet of the " +
		"disabled schedulers to be used in templates.")
@Validated
@AllArgsConstructor
public class TemplateSetController {

    /**
     * Injected through the constructor that AllArgsConstructor generates for this single final
     * field; the controller holds no other state, so one instance can serve concurrent requests.
     */
    private final TemplateSetService templateSetService;

    /**
     * Responds 201 instead of the default 200 because of ResponseStatus. The log entry is typed as
     * an UPDATE of AAM_TMPL with TEMPLATE_SET_ADD as the specific event. Its identity comes from
     * the templateId field of the request body, because create has no path id to use.
     */
    @Authorize(SecEPermission.AAM_TEMPLATE_WRITE)
    @Operation(summary = "Create a TemplateSet",
            description = "A POST request for creating the templateSet.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "Created") })
    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_TMPL,
            identityInBody = true, identityField = "templateId",
            specificEventType = NetspkEAamConfigLogType.TEMPLATE_SET_ADD)
    public TemplateSetJson createTemplateSet(@RequestBody @Valid TemplateSetJson templateSetJson,
            @RequestParam(required = false) Boolean reschedule, @RequestParam(required = false) Boolean keepExceptions) {
        // Both flags are boxed Booleans, so an omitted query parameter arrives as null rather than
        // false, and the service receives that null as is.
        return templateSetService.createTemplateSet(templateSetJson, reschedule, keepExceptions);
    }

    /**
     * The log entry mirrors the one for create, again keyed by templateId in the body, with
     * TEMPLATE_SET_UPDATE as the event. The path id is passed to the service separately from the
     * body.
     */
    @Authorize(SecEPermission.AAM_TEMPLATE_WRITE)
    @Operation(summary = "Update a TemplateSet",
            description = "A PUT request for updating the templateSet.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK") })
    @PutMapping(consumes = APPLICATION_JSON_VALUE, value = "{templateSetId}")
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_TMPL,
            identityInBody = true, identityField = "templateId",
            specificEventType = NetspkEAamConfigLogType.TEMPLATE_SET_UPDATE)
    public TemplateSetJson updateTemplateSet(@Parameter(description = "ID of the templateSet") @PathVariable @TemplateSetExists long templateSetId,
            @RequestBody @Valid TemplateSetJson templateSetJson,
            @RequestParam(required = false) Boolean reschedule, @RequestParam(required = false) Boolean keepExceptions) {
        return templateSetService.updateTemplateSet(templateSetId, templateSetJson, reschedule, keepExceptions);
    }

    /**
     * Delete has no body to read an identity from. The log annotation is therefore told to take
     * the tmplid field from the specific record, through identityInSpecific together with
     * specificType AAM_TMPL_SET. The void return gives an empty 200 response.
     */
    @Authorize(SecEPermission.AAM_TEMPLATE_WRITE)
    @Operation(summary = "Delete a TemplateSet",
            description = "A DELETE request for deleting the templateSet.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK") })
    @DeleteMapping(value = "{templateSetId}")
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_TMPL,
            identityField = "tmplid", identityInSpecific = true,
            specificType = DbitfEUpdateType.AAM_TMPL_SET, specificEventType = NetspkEAamConfigLogType.TEMPLATE_SET_REMOVE)
    public void deleteTemplateSet(@Parameter(description = "ID of the templateSet") @PathVariable @TemplateSetExists long templateSetId,
            @RequestParam(required = false) Boolean reschedule, @RequestParam(required = false) Boolean keepExceptions) {
        // TemplateSetExists has already rejected unknown ids, so the service is asked to delete
        // only a set that existed at validation time.
        templateSetService.deleteTemplateSet(templateSetId, reschedule, keepExceptions);
    }

    /**
     * Read-only, so it needs only the read permission and writes no configuration log entry.
     */
    @Authorize(SecEPermission.AAM_TEMPLATE_READ)
    @Operation(summary = "Retrieve a TemplateSet",
            description = "A GET request to get data of existing templateSet.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(value = "{templateSetId}", produces = APPLICATION_JSON_VALUE)
    public TemplateSetJson getTemplateSet(@Parameter(description = "ID of templateSet") @PathVariable @TemplateSetExists long templateSetId) {
        // Unknown ids are rejected by the TemplateSetExists check before this call.
        return templateSetService.getTemplateSet(templateSetId);
    }

    /**
     * Lists the template sets the service returns; there are no paging or filter parameters.
     */
    @Authorize(SecEPermission.AAM_TEMPLATE_READ)
    @Operation(summary = "Retrieve all TemplateSets",
            description = "A GET request to get data of all templateSets.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(produces = APPLICATION_JSON_VALUE)
    public List<TemplateSetJson> getTemplateSets() {
        return templateSetService.getTemplateSets();
    }

    @Authorize(SecEPermission.AAM_TEMPLATE_READ)
    @Operation(summary = "Retrieve all sources for the given templateSet",
            description = "A GET request to get data of all sources for the given templateSet.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(value = "/{templateSetId}/sources", produces = APPLICATION_JSON_VALUE)
    public List<SourceJson> getSourceForTemplateSet(@Parameter(description = "ID of templateSet") @PathVariable int templateSetId) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Authorize(SecEPermission.AAM_TEMPLATE_READ)
    @Operation(summary = "Retrieve all zones where the given template is used",
            description = "A GET request to get data of all schedulers for the given templateSet.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(value = "/{templateSetId}/schedulers", produces = APPLICATION_JSON_VALUE)
    public List<SchedulerJson> getSchedulersForTemplateSet(@Parameter(description = "ID of templateSet") @PathVariable int templateSetId) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
