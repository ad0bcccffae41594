/*
 * Exposes auto-update over HTTP under /webapi/v1/autoUpdate: a GET reads the current status, a
 * PATCH changes the check period and a POST runs a check at once. Each handler hands its work
 * straight to the injected AutoUpdateService, so the controller only binds requests and carries
 * the permission and configuration-log annotations. Both write endpoints use AAM_AUTO_UPDATE_WRITE
 * but log under different specific event types, so a settings change and a manual check can be
 * told apart in the log.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.autoupdate;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.AutoUpdatePatch;
import com.dortedex.aam.admin.api.json.AutoUpdateStatus;
import com.dortedex.aam.admin.service.AutoUpdateService;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/webapi/v1/autoUpdate")
@AllArgsConstructor
@Tag(name = "Auto update", description = "Auto update is used for checking of new versions of the software")
public class AutoUpdateController {

	/**
	 * Set once through the Lombok-generated all-args constructor that Spring uses for injection;
	 * any new final field becomes another constructor parameter.
	 */
	private final AutoUpdateService autoUpdateService;

	@Authorize(SecEPermission.AAM_AUTO_UPDATE_READ)
	@Operation(summary = "Get auto update status", description = "A GET request to get information about auto update")
	@GetMapping(produces = APPLICATION_JSON_VALUE)
	public AutoUpdateStatus getAutoUpdateStatus() {
		return autoUpdateService.getStatus();
	}

	@Authorize(SecEPermission.AAM_AUTO_UPDATE_WRITE)
	@Operation(summary = "Patch check period", description = "A PATCH request to change check period for checking new updates")
	@PatchMapping(consumes = "application/merge-patch+json")
	@ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE, specificEventType = NetspkEAamConfigLogType.AUTO_UPDATE_SETTINGS)
	public void patchAutoUpdatePeriod(@RequestBody @Valid AutoUpdatePatch patch) {
		autoUpdateService.patchPeriod(patch);
	}

	@Authorize(SecEPermission.AAM_AUTO_UPDATE_WRITE)
	@Operation(summary = "Perform check now", description = "A POST request that will immediately perform auto update check")
	@PostMapping
	@ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE, specificEventType = NetspkEAamConfigLogType.AUTO_UPDATE_CHECK)
	public AutoUpdateStatus checkAutoUpdateNow() {
		// Returns what checkNow yields, in the same AutoUpdateStatus shape as the GET endpoint.
		return autoUpdateService.checkNow();
	}
}
