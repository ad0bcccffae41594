/*
 * Turns row changes in device-related tables into per-device detail notifications on the
 * devicedetail topic. processNotify dispatches on the table name to a handler that parses the row
 * and resolves it to a device MAC, in some cases through a DAO lookup of the owning sink, source
 * or device. Each handler then calls notifyDev, which loads the full device and converts it to
 * DeviceJson before passing it to the inherited notify. For a REMOVED action, notifyDev sends only
 * the MAC. devStatusMap holds the last status per MAC and suppresses repeated unsupported-firmware
 * updates.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAll;
import com.dortedex.aam.admin.db.model.sub.AamDevScreeningStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDisDevDao;
import com.dortedex.aam.admin.orm.dao.SinkDao;
import com.dortedex.aam.admin.service.DeviceServiceImpl;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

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
 * The bean is created unless DeviceDetailNotificationProducer.allowed is set to false; a missing
 * property still enables it.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "DeviceDetailNotificationProducer", name = "allowed", matchIfMissing = true)
public class DeviceDetailNotificationProducer extends BaseProducer<DeviceJson> {
	private static final String TOPIC = "/topic/devicedetail";

	/**
	 * Every entry must have a matching case in the switch in processNotify; otherwise events from
	 * that table reach the default branch and only log an error.
	 */
	private static final List<String> TABLES = List.of(
			"aam_zone_sink",
			"aam_dev",
			"aam_dis_dev",
			"aam_prop_source",
			"aam_dev_sink",
			"aam_dev_sink_stat",
			"aam_dev_screening_stat",
			"aam_dev_source",
			"aam_dev_source_input"

	);

	private static final SecEPermission[] PERMISSIONS = new SecEPermission[] {SecEPermission.AAM_DEVICES_READ};

	private final AamDevSinkDao aamDevSinkDao;
	private final AamDisDevDao aamDisDevDao;
	private final AamDevSourceDao aamDevSourceDao;
	private final AamDevDao aamDevDao;
	private final SinkDao sinkDao;

	// HashMap<mac, devStatus> - to avoid sending notification on unsupported device when there is still unsupported status
	private final Map<String, Integer> devStatusMap = new HashMap<>();
	DeviceDetailNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, AamDevSinkDao aamDevSinkDao,
			final AamDisDevDao aamDisDevDao,
			final AamDevSourceDao aamDevSourceDao,
			final AamDevDao aamDevDao, final SinkDao sinkDao) {
		super(notificationSender, simpUserRegistry);
		this.aamDevSinkDao = aamDevSinkDao;
		this.aamDisDevDao = aamDisDevDao;
		this.aamDevSourceDao = aamDevSourceDao;
		this.aamDevDao = aamDevDao;
		this.sinkDao = sinkDao;
	}

	/**
	 * This method has an empty body and only provides AsyncAPI documentation for the topic; the
	 * nested class fixes the documented payload type.
	 */
	@AsyncPublisher(operation = @AsyncOperation(
			channelName="endpoint: /stomp/notifications topic: " + TOPIC,
			description = "Web API websocket sending changed devicedetail data. Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic " + TOPIC + "."
	))
	public void documentThis(JsonRpcNotificationDeviceJson notification) {}
	protected static class JsonRpcNotificationDeviceJson extends JsonRpcNotification<List<NotificationItem<DeviceJson>>> {}

	@Override
	public void processNotify(BaseEvent apiEvent) {
		// aam_dev_source_input is not resolved to a device and triggers a reload through
		// notifyReload instead of a per-device item.
		switch (apiEvent.getTable()) {
		case "aam_zone_sink" -> processZoneSink(apiEvent);
		case "aam_dev" -> processDev(apiEvent);
		case "aam_dis_dev" -> processDisDev(apiEvent);
		case "aam_prop_source" -> processPropSource(apiEvent);
		case "aam_dev_sink" -> processDevSink(apiEvent);
		case "aam_dev_sink_stat" -> processDevSinkStat(apiEvent);
		case "aam_dev_screening_stat" -> processDevScreeningStat(apiEvent);
		case "aam_dev_source" -> processDevSource(apiEvent);
		case "aam_dev_source_input" -> notifyReload();
		default -> log.error("Unknown table");
		}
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
	 * Two items count as similar when their DeviceJson MAC values are equal. This holds for
	 * REMOVED items too, because notifyDev sets the MAC on them.
	 */
	@Override
	protected boolean isSimilarEvent(NotificationItem<DeviceJson> ev1, NotificationItem<DeviceJson> ev2) {
		return ev1.getData().getMac().equals(ev2.getData().getMac());
	}

	/**
	 * A zone-sink change is reported as an update of the device that owns the sink.
	 */
	private void processZoneSink(BaseEvent apiEvent) {
		final AamZoneSink zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
		if (zoneSink != null) {
			notifyDevSink(zoneSink.getSinkid());
		}
	}

	/**
	 * The status is not passed here, so the unsupported-firmware suppression in notifyDev cannot
	 * apply to aam_dev events.
	 */
	private void processDev(BaseEvent apiEvent) {
		final AamDev device = NotificationUtil.parseProperties(apiEvent, AamDev.class);
		if (device != null) {
			notifyDev(device.getStringid(), null, apiEvent.getAction());
		}
	}

	/**
	 * This is the only path that passes a status. The event's own action is kept, so a removed
	 * discovered device produces a REMOVED item.
	 */
	private void processDisDev(BaseEvent apiEvent) {
		final AamDisDev disDev = NotificationUtil.parseProperties(apiEvent, AamDisDev.class);
		if (disDev != null) {
			notifyDev(disDev.getStringid(), disDev.getStatus(), apiEvent.getAction());
		}
	}

	private void processPropSource(BaseEvent apiEvent) {
		final AamPropSource aamPropSource = NotificationUtil.parseProperties(apiEvent, AamPropSource.class);
		if (aamPropSource != null) {
			try {
				// Resolves the source to its owning device; a missing source (NoRecordException)
				// or a source without a device sends nothing.
				final AamDevSource aamDevSource = aamDevSourceDao.getAamDevSourceWithDev(aamPropSource.getSourceid());
				if (aamDevSource != null && aamDevSource.getAamDev() != null) {
					notifyDev(aamDevSource.getAamDev().getStringid(), null, WsActionType.UPDATED);
				}
			}catch (NoRecordException ignore) {
				// no such source, nothing to notify
			}
		}
	}

	private void processDevSink(BaseEvent apiEvent) {
		final AamDevSink sink = NotificationUtil.parseProperties(apiEvent, AamDevSink.class);
		if (sink != null) {
			// a removed sink only refreshes its device, if the device still exists
			if (apiEvent.getAction().equals(WsActionType.REMOVED)) {
				try {
					final AamDev aamDev = aamDevDao.getDevice(sink.getDevid());
					notifyDev(aamDev.getStringid(), null, WsActionType.UPDATED);
				} catch (NoRecordException ignore) {
					// if dev is missing, we need to ignore it
				}
			} else {
				// For other actions, the sink is looked up again so that its owning device is
				// found.
				notifyDevSink(sink.getId());
			}
		}
	}

	private void processDevSinkStat(BaseEvent apiEvent) {
		final AamDevSinkStat sinkStat = NotificationUtil.parseProperties(apiEvent, AamDevSinkStat.class);
		if (sinkStat != null) {
			notifyDevSink(sinkStat.getSinkid());
		}
	}

	/**
	 * Only sent when the device with that devid still exists; the action is always reported as
	 * UPDATED.
	 */
	private void processDevScreeningStat(BaseEvent apiEvent) {
		final AamDevScreeningStat aamDevScreeningStat = NotificationUtil.parseProperties(apiEvent, AamDevScreeningStat.class);
		if (aamDevScreeningStat != null) {
			aamDevDao.findById(aamDevScreeningStat.getDevid()).ifPresent(dev -> notifyDev(dev.getStringid(), null, WsActionType.UPDATED));

		}
	}

	private void processDevSource(BaseEvent apiEvent) {
		final AamDevSource aamDevSource = NotificationUtil.parseProperties(apiEvent, AamDevSource.class);
		// Only INPUT-type sources that are not being removed trigger a device update.
		if (aamDevSource != null && aamDevSource.getTypeEnum().equals(NetspkEAamSourceType.INPUT) && !apiEvent.getAction().equals(WsActionType.REMOVED)) {
			aamDevDao.findById(aamDevSource.getDevid()).ifPresent(dev -> notifyDev(dev.getStringid(), null, WsActionType.UPDATED));
		}

	}

	/**
	 * When the sink no longer exists, the method returns without notifying; a sink with no
	 * attached device is ignored as well.
	 */
	private void notifyDevSink(Integer sinkId) {
		AamDevSink aamDevSink;
		try {
			aamDevSink = aamDevSinkDao.getAamDevSinkWithDev(sinkId);
		} catch (NoRecordException e) {
			return;
		}
		if (aamDevSink.getAamDev() != null) {
			notifyDev(aamDevSink.getAamDev().getStringid(), null , WsActionType.UPDATED);
		}
	}

	/**
	 * Builds the payload for one device. For any action other than REMOVED, the device is loaded
	 * by MAC and converted, and its volume is converted to gain using sinkDao.
	 */
	private void notifyDev(final String mac, final Integer status, final WsActionType action) {
		DeviceJson deviceJson = new DeviceJson();
		if (!action.equals(WsActionType.REMOVED)) {
			try {
				// Returns early only when both the incoming status and the stored status are
				// UNSUPPORTED_HOST_FW, so repeats of that status for the same MAC are dropped.
				if (Integer.valueOf(NetspkEAamStatus.UNSUPPORTED_HOST_FW.getCode()).equals(status) && devStatusMap.containsKey(mac) && Integer.valueOf(NetspkEAamStatus.UNSUPPORTED_HOST_FW.getCode()).equals(devStatusMap.get(mac))) {
					return;
				}
				// Callers other than processDisDev pass a null status. That null replaces any
				// stored status, so the next unsupported report for that MAC is sent again.
				devStatusMap.put(mac, status);
				final AamDevAll aamDevAll = aamDisDevDao.getDevice(mac);
				deviceJson = DeviceServiceImpl.CONV_DEV_TO_JSON.apply(aamDevAll);
				DeviceServiceImpl.convertVolumeToGain(deviceJson, sinkDao);
			} catch (AxisErrorException e) {
				// If loading or conversion throws AxisErrorException, nothing is sent, but the
				// status stored just above stays in the map.
				return;
			}
		} else {
			// A removed device cannot be loaded, so the item carries only the MAC, and the MAC's
			// stored status is removed.
			deviceJson.setMac(mac);
			devStatusMap.remove(mac);
		}
		notify(deviceJson, action);
	}
}
