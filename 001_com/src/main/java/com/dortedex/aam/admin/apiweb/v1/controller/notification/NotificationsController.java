/*
 * Lets the logged-in user read active notifications and confirm one by ID under
 * /webapi/v1/notifications. Both handlers delegate to UserNotificationsService and require the
 * dashboard-read permission. Neither handler takes a user parameter, so the service decides whose
 * notifications are read or confirmed. Confirming answers 204 with no body.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.notification;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.api.json.UserNotificationsJson;
import com.dortedex.aam.admin.service.UserNotificationsService;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/webapi/v1/notifications")
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("userNotificationsService")))
@Tag(name = "User notifications")
public class NotificationsController {

  // Not final, but set only by the generated constructor.
  private UserNotificationsService userNotificationsService;

  @Authorize(SecEPermission.AAM_DASHBOARD_READ)
  @Operation(summary = "Get active user notifications", description = "A GET request to get active notifications for logged user")
  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "OK"),
      @ApiResponse(responseCode = "401", description = "Unauthorized",
          content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
  })
  public UserNotificationsJson getUserNotifications() {

    // The service's result is returned unchanged and serialized as JSON with status 200.
    return userNotificationsService.getUserNotifications();
  }

  // POST to /{id} records a confirmation. The produces attribute still limits the mapping to
  // requests that accept JSON, even though no body is written.
  @Authorize(SecEPermission.AAM_DASHBOARD_READ)
  @Operation(summary = "User confirm notification", description = "A POST request to confirm notification for logged user")
  @PostMapping(value = "{id}", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @ApiResponses({
      @ApiResponse(responseCode = "204", description = "No content"),
      @ApiResponse(responseCode = "401", description = "Unauthorized",
          content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
  })
  public void confirmUserNotification(@PathVariable Long id) {
    // The id segment must convert to Long; a non-numeric value fails binding before the service is
    // called.
    userNotificationsService.confirm(id);
  }
}
