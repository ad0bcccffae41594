/*
 * Exposes one DELETE endpoint at /webapi/v1/assignedDevices that takes an AssignedDevicesJson
 * body, checks it with Bean Validation and passes it to DeviceService for deletion. The call needs
 * the devices-write permission. Its configuration-log annotation records it as a site-level bulk
 * device delete, with details taken from the request body's macs attribute. A successful call
 * answers 204 with no body.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.assigneddevice;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.AssignedDevicesJson;
import com.dortedex.aam.admin.service.DeviceService;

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

import jakarta.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "AssignedDevices",
        description = "AssignedDevices resource is used to prepare such device for modification. This actually "
                + "means " + "to create a record to be modified or delete it. ")
@RestController
@RequestMapping("/webapi/v1/assignedDevices")
public class AssignedDeviceController {

  private final DeviceService deviceService;

  public AssignedDeviceController(DeviceService deviceService) {
    this.deviceService = deviceService;
  }

  /**
   * consumes = application/json makes Spring reject a request with any other content type before
   * this method runs.
   */
  @Authorize(SecEPermission.AAM_DEVICES_WRITE)
  @DeleteMapping(consumes = APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @Operation(summary = "Delete assigned devices", description = "A DELETE request to delete assigned devices")
  @ApiResponses(value = {
          @ApiResponse(responseCode = "204", description = "No content"),
          @ApiResponse(responseCode = "401", description = "Unauthorized",
                  content = @Content(schema = @Schema(type = "object",
                          implementation = AxisErrorResponse.class)))
  })
  @ConfigurationLog(value = DbitfEUpdateEvent.DELETE, type = DbitfEUpdateType.AAM_SITE,
          specificEventType = NetspkEAamConfigLogType.DEVICE_DELETE_BULK, specificBody = true,
          specificAttributes = "macs")
  public void deleteDevices(@RequestBody @Valid AssignedDevicesJson assignedDevicesJson) {
    // The method returns nothing and the 204 comes from @ResponseStatus, so a failure reaches the
    // client only as an exception thrown by the service.
    deviceService.deleteDevices(assignedDevicesJson);
  }

}
