/*
 * Serves the device resource under /webapi/v1/devices: a paged, filterable list, a lookup of one
 * device by MAC address, a bulk patch and a single-device patch. Each handler binds and validates
 * the request and passes it to DeviceService. Only the list does more: it turns the service's Page
 * into a HATEOAS PagedModel and gives both to ResponseHandler to build the response. Class-level
 * @Validated turns on the @MACAddress check on path variables, and @Valid covers request bodies.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.device;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.AamDevBucketJson;
import com.dortedex.aam.admin.api.json.AamDevJson;
import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.publicapi.ResponseHandler;
import com.dortedex.aam.admin.service.DeviceService;
import com.dortedex.aam.admin.validation.annotation.MACAddress;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.data.web.PagedResourcesAssembler;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Devices", description = "Devices resource is used to update and list web devices.")
@RestController
@RequestMapping("/webapi/v1/devices")
@Validated
public class DeviceController {
	private final DeviceService deviceService;
	/**
	 * Builds a PagedModel with page metadata and navigation links from a Spring Data Page and the
	 * current request; only getDevices uses it.
	 */
	private final PagedResourcesAssembler pagedResourcesAssembler;

	public DeviceController(DeviceService deviceService, PagedResourcesAssembler pagedResourcesAssembler) {
		super();
		this.deviceService = deviceService;
		this.pagedResourcesAssembler = pagedResourcesAssembler;
	}

	/**
	 * Pageable defaults to sorting by name, with the annotation's default page size of 10, when
	 * the client sends none. A missing withoutZones binds as false because it is a primitive
	 * boolean. An absent query, status or missingItem arrives as null and goes unchanged to the
	 * service.
	 */
	@Authorize(SecEPermission.AAM_DEVICES_READ)
	@GetMapping(produces = APPLICATION_JSON_VALUE)
	@Operation(summary = "Get list of devices", description = "A GET request to get list of devices. Sorting possible by fields: ipaddr, name, stringid, type")
	@ResponseStatus(HttpStatus.OK)
	@ApiResponses({
			// In the example Link header, self is page 2 and last is page 6 with size 1, so there
			// are seven zero-based pages, prev is 1 and next is 3.
			@ApiResponse(responseCode = "200", description = "OK", content = @Content(array = @ArraySchema(schema = @Schema(type = "object", implementation = DeviceJson.class)))
					, headers = {
					@Header(name = "Pagination-Count", description = "Total number of items"),
					@Header(name = "Pagination-Page", description = "Current page"),
					@Header(name = "Pagination-Limit", description = "Number of items per page"),
					@Header(name = "Link", description = "Links of first, previous, current, next and last page. E.g.: <br/> <http://localhost/webapi/v1/devices?page=0&size=1&sort=name,asc>;rel=\"first\", <br/>" +
							"<http://localhost/webapi/v1/devices?page=1&size=1&sort=name,asc>;rel=\"prev\", <br/>" +
							"<http://localhost/webapi/v1/devices?page=2&size=1&sort=name,asc>;rel=\"self\", <br/>" +
							"<http://localhost/webapi/v1/devices?page=3&size=1&sort=name,asc>;rel=\"next\", <br/>" +
							"<http://localhost/webapi/v1/devices?page=6&size=1&sort=name,asc>;rel=\"last\"")
			})
			, @ApiResponse(responseCode = "401", description = "Unauthorized"
			, content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
	})
	public ResponseEntity<Page<DeviceJson>> getDevices(@PageableDefault(sort = "name") Pageable pageable,
													   @RequestParam(value = "query", required = false) String query,
													   @RequestParam(value = "status", required = false) SpkStatusFilter status,
													   @RequestParam(value = "withoutZones", required = false) boolean withoutZones,
													   @RequestParam(value = "missingItem", required = false) MissingItem missingItem) {
		Page<DeviceJson> devices = deviceService.getDevices(pageable, query, status, withoutZones, missingItem);
		// The assembler needs the whole Page, not only its content, to work out totals and the
		// first, prev, next and last links.
		PagedModel<DeviceJson> devicePagedModel = pagedResourcesAssembler.toModel(devices);
		// A new ResponseHandler is built on each call. It gets the status, the requested pageable,
		// the page and the paged model, and returns the ResponseEntity whose body is the Page.
		return new ResponseHandler().addPaginationHeaders(HttpStatus.OK, pageable, devices, devicePagedModel);
	}

	@Authorize(SecEPermission.AAM_DEVICES_READ)
	@GetMapping(produces = APPLICATION_JSON_VALUE, value = "{mac}")
	@Operation(summary = "Get device", description = "A GET request to get a device")
	@ResponseStatus(HttpStatus.OK)
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK")
			, @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
	})
	public SingleWrapper<DeviceJson> getDevice(@Parameter(description = "MAC of device") @MACAddress @PathVariable String mac) {
		final DeviceJson device = deviceService.getDevice(mac);
		// Wraps the single device so the JSON body has the SingleWrapper shape rather than the
		// bare device.
		return new SingleWrapper<>(device);
	}

	/**
	 * Applies one AamDevBucketJson to many devices. sinkIds is null when the parameter is absent,
	 * so the service must cope with null. A void return with NO_CONTENT gives 204 and no body.
	 */
	@Authorize(SecEPermission.AAM_DEVICES_WRITE)
	@PatchMapping(consumes = "application/merge-patch+json")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@Operation(summary = "Patch more devices", description = "A PATCH request for batch updating of devices. User can change some parameteres, for example volume.")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "No Content")
			, @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
	})
	@ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE, specificEventType = NetspkEAamConfigLogType.DEVICE_VOLUME_CHANGE_BULK)
	public void updateDevices(@Valid @RequestBody AamDevBucketJson aamDevBucketJson, @RequestParam(value = "sinkIds", required = false) List<Integer> sinkIds) {
		deviceService.updateDevices(aamDevBucketJson, sinkIds);
	}

	/**
	 * Patches the device named by the checked MAC. Unlike the bulk patch, it is logged as AAM_DEV
	 * with identityInSpecific set rather than with a specific event type.
	 */
	@Authorize(SecEPermission.AAM_DEVICES_WRITE)
	@PatchMapping(value = "{mac}", consumes = "application/merge-patch+json")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@Operation(summary = "Patch one device", description = "A PATCH request for updating of device. User can change some parameteres, for example volume.")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "No Content")
			, @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
	})
	@ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_DEV, identityInSpecific = true)
	public void updateDevice(@Parameter(description = "MAC of device") @MACAddress @PathVariable String mac
			, @Valid @RequestBody AamDevJson aamDevJson, @RequestParam(value = "sinkIds", required = false) List<Integer> sinkIds) {
		// The controller does no lookup itself; mac, the body and sinkIds go to the service as
		// received.
		deviceService.updateDevice(mac, aamDevJson, sinkIds);
	}
}
