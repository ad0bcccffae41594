/*
 * Pushes a fresh snapshot of dashboard data to the dashboard topic whenever a change event arrives
 * from one of the watched tables. processNotify filters each event, and notifyEvent then sends the
 * whole result of DashboardService.getData() as an UPDATED item through the inherited notify.
 * Events from aam_prop pass only when their action is UPDATED. Events from aam_dis_dev also go
 * through devStatusMap, a per-instance record of the last status seen for each device, which
 * suppresses repeated unsupported-firmware reports.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.DashboardDataJson;
import com.dortedex.aam.admin.api.json.DashboardHintJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.service.DashboardService;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Spring creates the bean unless the property DashboardHintsNotificationProducer.allowed is set to
 * false; when the property is absent, the bean is still created.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "DashboardHintsNotificationProducer", name = "allowed", matchIfMissing = true)
public class DashboardNotificationProducer extends BaseProducer<DashboardDataJson> {

	private static final String TOPIC = "/topic/dashboard";

	/**
	 * The table names are compared as literal strings in processNotify and notifyEvent, so
	 * renaming an entry here also requires changing those comparisons.
	 */
	private static final List<String> TABLES = List.of("aam_prop", "aam_prop_category", "aam_dev", "aam_dis_dev", "aam_zone_sink",
			"auto_updates", "net_interface_addr", "lic_sources_installed", "lic_sources_valid", "aam_dev_screening_history"
	);

	private static final SecEPermission[] PERMISSIONS = new SecEPermission[] {SecEPermission.AAM_DASHBOARD_READ};

	private final DashboardService dashboardService;

	// HashMap<mac, devStatus> - to avoid sending notification on unsupported device when there is still unsupported status
	private final Map<String, Integer> devStatusMap = new HashMap<>();

	public DashboardNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, DashboardService dashboardService) {
		super(notificationSender, simpUserRegistry);
		this.dashboardService = dashboardService;
	}

	/**
	 * The empty method exists only to carry the Springwolf AsyncAPI annotation, and the nested
	 * class gives that documentation a concrete generic payload type.
	 */
	@AsyncPublisher(operation = @AsyncOperation(
			channelName="endpoint: /stomp/notifications topic: " + TOPIC,
			description = "Web API websocket sending changed dashboard data. Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic " + TOPIC + "."
	))
	public void documentThis(JsonRpcNotificationDashboardNotificationJson notification) {}
	protected static class JsonRpcNotificationDashboardNotificationJson extends JsonRpcNotification<List<NotificationItem<DashboardHintJson>>> {}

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
	 * Returns true for any pair, since every item carries the same kind of whole-dashboard
	 * snapshot.
	 */
	@Override
	public boolean isSimilarEvent(NotificationItem<DashboardDataJson> ev1, NotificationItem<DashboardDataJson> ev2) {
		return true;
	}

	@Override
	public void processNotify(BaseEvent apiEvent) {
		// Changes to aam_prop go to processProp, which drops every action except UPDATED; changes
		// to all other tables are forwarded directly.
		if (apiEvent.getTable().equals("aam_prop")) {
			processProp(apiEvent);
		} else {
			notifyEvent(apiEvent);
		}
	}

	private void processProp(BaseEvent apiEvent) {
		if (apiEvent.getAction().equals(WsActionType.UPDATED)) {
			notifyEvent(apiEvent);
		}
	}

	private void notifyEvent(BaseEvent apiEvent) {
		// If the row cannot be parsed (null), control falls through and the dashboard is still
		// sent.
		if (apiEvent.getTable().equals("aam_dis_dev")) {
			final AamDisDev aamDisDev = NotificationUtil.parseProperties(apiEvent, AamDisDev.class);
			if (aamDisDev != null) {
				if (apiEvent.getAction().equals(WsActionType.REMOVED)) {
					devStatusMap.remove(aamDisDev.getStringid());
				} else {
					// The send is skipped only when both the new status and the stored status are
					// UNSUPPORTED_HOST_FW. For example, the first unsupported report for a device
					// is stored and sent, a second identical report returns here, and a later
					// different status is stored and sent again.
					if (NetspkEAamStatus.UNSUPPORTED_HOST_FW.getCode() != aamDisDev.getStatus() || !devStatusMap.containsKey(aamDisDev.getStringid())
							|| devStatusMap.get(aamDisDev.getStringid()) != NetspkEAamStatus.UNSUPPORTED_HOST_FW.getCode( )) {
						devStatusMap.put(aamDisDev.getStringid(), aamDisDev.getStatus());
					} else {
						return;
					}
				}
			}
		}
		// The data is re-read from the service on each accepted event, so the payload reflects the
		// current state and not the triggering row.
		notify(dashboardService.getData(), WsActionType.UPDATED);
	}
}
