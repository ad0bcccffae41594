/*
 * Signals event-log subscribers on the eventlog topic to reload whenever any of the history tables
 * changes. No rows are parsed and no data is loaded: each event leads only to the inherited
 * notifyReload. The table list, topic and AAM_LOGS_READ permission are exposed through the
 * overridden getters.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.EventLogJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * The bean is created unless EventLogNotificationProducer.allowed is set to false; a missing
 * property still enables it.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "EventLogNotificationProducer", name = "allowed", matchIfMissing = true)
public class EventLogNotificationProducer extends BaseProducer<EventLogJson> {

	private static final String TOPIC = "/topic/eventlog";

	/**
	 * Covers device, screening, session, update, system and user-login history, so any new log
	 * entry in these tables leads to a reload.
	 */
	private static final List<String> TABLES = List.of("aam_dev_history", "aam_dev_screening_history", "aam_session_history", "aam_update_history", "aam_system_history", "aam_user_login_history");

	private static final SecEPermission[] PERMISSIONS = new SecEPermission[] {SecEPermission.AAM_LOGS_READ};

	EventLogNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry) {
		super(notificationSender, simpUserRegistry);
	}

	/**
	 * This empty method only documents the channel for AsyncAPI; the nested class names the
	 * documented payload type.
	 */
	@AsyncPublisher(operation = @AsyncOperation(
			channelName="endpoint: /stomp/notifications topic: " + TOPIC,
			description = "Web API websocket sending changed event log data. Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic " + TOPIC + "."
	))
	public void documentThis(JsonRpcNotificationEventLog notification) {}
	protected static class JsonRpcNotificationEventLog extends JsonRpcNotification<List<NotificationItem<EventLogJson>>> {}

	@Override
	public String getTopic() {
		return TOPIC;
	}

	@Override
	public SecEPermission[] getPermissions() {
		return PERMISSIONS;
	}

	@Override
	public List<String> getTables() {
		return TABLES;
	}

	/**
	 * Returns true for every pair, so items on this topic are not told apart.
	 */
	@Override
	protected boolean isSimilarEvent(NotificationItem<EventLogJson> ev1, NotificationItem<EventLogJson> ev2) {
		return true;
	}

	/**
	 * Only a reload is signalled, never the changed row, so clients must fetch the log again
	 * themselves.
	 */
	@Override
	public void processNotify(BaseEvent apiEvent) {
		notifyReload();
	}
}
