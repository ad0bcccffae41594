/*
 * Sends the current global display settings to the display topic whenever either display table
 * changes. processNotify ignores what the event contains: it reads the settings again from
 * DisplaySettingsService and passes them to the inherited notify as an UPDATED item. The producer
 * keeps no state of its own, so each event leads to one full read and one send.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.visualprofile.GlobalDisplayProfileJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.service.DisplaySettingsService;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * The property prefix is DeviceDisplayNotificationProducer, not the class name. The bean exists
 * unless DeviceDisplayNotificationProducer.allowed is set to false.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "DeviceDisplayNotificationProducer", name = "allowed", matchIfMissing = true)
public class DisplayNotificationProducer extends BaseProducer<GlobalDisplayProfileJson> {

	private static final String TOPIC = "/topic/display";

	/**
	 * The producer watches display assignments and display profile rows, and a change in either
	 * one sends the same global payload.
	 */
	private static final List<String> TABLES = List.of("aam_dev_display", "aam_display_profile");

	private static final SecEPermission[] PERMISSIONS = new SecEPermission[] {SecEPermission.AAM_GLOBAL_SETTINGS_READ};

	private final DisplaySettingsService displaySettingsService;

	DisplayNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, final DisplaySettingsService displaySettingsService) {
		super(notificationSender, simpUserRegistry);
		this.displaySettingsService = displaySettingsService;
	}

	/**
	 * This empty method only carries the Springwolf AsyncAPI description; the nested class gives
	 * the documented generic payload type.
	 */
	@AsyncPublisher(operation = @AsyncOperation(
			channelName="endpoint: /stomp/notifications topic: " + TOPIC,
			description = "Web API websocket sending changed display settings data. Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic " + TOPIC + "."
	))
	public void documentThis(JsonRpcNotificationDisplayJson notification) {}
	protected static class JsonRpcNotificationDisplayJson extends JsonRpcNotification<List<NotificationItem<GlobalDisplayProfileJson>>> {}

	/**
	 * The event's table and action are not read; every event, including removals, produces an
	 * UPDATED snapshot.
	 */
	@Override
	public void processNotify(BaseEvent apiEvent) {
		notify(displaySettingsService.getGlobalDisplaySettings(), WsActionType.UPDATED);
	}

	@Override
	public List<String> getTables() {
		return TABLES;
	}

	@Override
	public String getTopic() {
		return TOPIC;
	}

	@Override
	public SecEPermission[] getPermissions() {
		return PERMISSIONS;
	}

	/**
	 * Returns true for any pair, since every item holds the same full settings object.
	 */
	@Override
	protected boolean isSimilarEvent(NotificationItem<GlobalDisplayProfileJson> ev1,
			NotificationItem<GlobalDisplayProfileJson> ev2) {
		return true;
	}
}
