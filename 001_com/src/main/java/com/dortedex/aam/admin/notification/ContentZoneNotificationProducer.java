/*
 * Turns row changes on zone, zone sink, binding, property, device and scheduler tables into "zone
 * changed" notifications for content zones. processNotify dispatches on the table name, and each
 * handler parses the row with NotificationUtil, then follows the DAOs to the owning zone. The
 * chains are prop source to prop to zone, device to device sinks to zone sinks to zones, and
 * calendar to scheduler to prop source or prop set to prop to zone. Every path ends in notifyZone.
 * It reloads the zone and sends it only if it is still a content zone, or sends an id-only item
 * when the zone was removed. Missing records met on the way stop the chain silently.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "ContentZoneNotificationProducer", name = "allowed", matchIfMissing = true)
public class ContentZoneNotificationProducer extends BaseProducer<ZoneJson> {

	private static final String TOPIC = "/topic/contentzone";
	/**
	 * Every name here has a matching case in processNotify; adding a table means adding a case
	 * too, or its events land in the error branch.
	 */
	private static final List<String> TABLES = List.of("aam_zone", "aam_zone_sink", "aam_zone_bind", "aam_prop_source", "aam_prop",
			"aam_dev", "aam_dev_source", "db_itf_schedulers", "db_itf_scheduler_calendar");
	private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_ZONE_READ};

	private final AamZoneDao aamZoneDao;
	private final AamZoneSinkDao aamZoneSinkDao;
	private final AamPropDao aamPropDao;
	private final AamDevSinkDao aamDevSinkDao;
	private final AamPropSetDao aamPropSetDao;
	private final AamPropSourceDao aamPropSourceDao;
	private final DbItfSchedulersDao dbItfSchedulersDao;

	ContentZoneNotificationProducer(final NotificationSender notificationSender, final SimpUserRegistry simpUserRegistry, final AamZoneDao aamZoneDao, final AamZoneSinkDao aamZoneSinkDao,
									final AamPropDao aamPropDao, final AamDevSinkDao aamDevSinkDao, final AamPropSetDao aamPropSetDao, final AamPropSourceDao aamPropSourceDao,
									final DbItfSchedulersDao dbItfSchedulersDao) {
		super(notificationSender, simpUserRegistry);
		this.aamZoneDao = aamZoneDao;
		this.aamZoneSinkDao = aamZoneSinkDao;
		this.aamPropDao = aamPropDao;
		this.aamDevSinkDao = aamDevSinkDao;
		this.aamPropSetDao = aamPropSetDao;
		this.aamPropSourceDao = aamPropSourceDao;
		this.dbItfSchedulersDao = dbItfSchedulersDao;
	}

	@AsyncPublisher(operation = @AsyncOperation(channelName = "endpoint: /stomp/notifications topic: " + TOPIC, description = "Web API websocket sending changed contentzone data. Endpoint is on the wss://serverIP:443/stomp/notifications. Then you need to subscribe to the topic /topic/contentzone."))
	public void documentThis(JsonRpcNotificationContentZone notification) {
		// nothing to do
	}

	protected static class JsonRpcNotificationContentZone extends JsonRpcNotification<List<NotificationItem<ZoneJson>>> {
	}

	@Override
	public String getTopic() {
		return TOPIC;
	}

	@Override
	public SecEPermission[] getPermissions() {
		return PERMISSIONS;
	}

	@Override
	protected boolean isSimilarEvent(NotificationItem<ZoneJson> ev1, NotificationItem<ZoneJson> ev2) {
		return ev1.getData().getId().equals(ev2.getData().getId());
	}

	@Override
	public List<String> getTables() {
		return TABLES;
	}

	@Override
	public void processNotify(BaseEvent apiEvent) {
		// getTable() must not be null, because a switch on a null String throws
		// NullPointerException.
		switch (apiEvent.getTable()) {
			case "aam_zone":
				processZone(apiEvent);
				break;
			case "aam_zone_sink":
				processZoneSink(apiEvent);
				break;
			case "aam_prop_source":
				processPropSource(apiEvent);
				break;
			case "aam_prop":
				processProp(apiEvent);
				break;
			case "aam_dev":
				processDev(apiEvent);
				break;
			case "aam_dev_source":
				processDevSource(apiEvent);
				break;
			case "db_itf_schedulers":
				processScheduler(apiEvent);
				break;
			case "db_itf_scheduler_calendar":
				processSchedulerCalendar(apiEvent);
				break;
			case "aam_zone_bind":
				processZoneBind(apiEvent);
				break;
			// Unlisted tables are only logged, and nothing is sent.
			default:
				log.error("Unknown table");
				break;
		}
	}

	private void processZone(BaseEvent apiEvent) {
		AamZone zone = NotificationUtil.parseProperties(apiEvent, AamZone.class);
		// Only content zones pass. The event's own action is forwarded, so deleting a content zone
		// reaches notifyZone as REMOVED without a reload.
		if (zone != null && zone.getTypeEnum().equals(NetspkEAamZoneType.CONTENT)) {
			notifyZone(zone.getId(), apiEvent.getAction());
		}
	}

	private void processZoneSink(BaseEvent apiEvent) {
		AamZoneSink zoneSink = NotificationUtil.parseProperties(apiEvent, AamZoneSink.class);
		if (zoneSink != null) {
			// Any change to a sink row, even its removal, counts as an update of the owning zone,
			// which is then reloaded.
			notifyZone(zoneSink.getZoneid(), WsActionType.UPDATED);
		}
	}

	private void processZoneBind(BaseEvent apiEvent) {
		AamZoneBind zoneBind = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
		if (zoneBind != null) {
			// A binding change is treated the same way, as an update of the zone it belongs to.
			notifyZone(zoneBind.getZoneid(), WsActionType.UPDATED);
		}
	}

	private void processPropSource(BaseEvent apiEvent) {
		AamPropSource propSource = NotificationUtil.parseProperties(apiEvent, AamPropSource.class);
		if (propSource != null) {
			notifyProp(propSource.getPropid());
		}
	}

	private void processProp(BaseEvent apiEvent) {
		AamProp prop = NotificationUtil.parseProperties(apiEvent, AamProp.class);
		// Only UPDATED events on ZONE-type props are handled, with objectid taken as the zone id;
		// inserted or deleted props are ignored here.
		if (apiEvent.getAction().equals(WsActionType.UPDATED) && prop != null && prop.getNetspkEAamPropType().equals(NetspkEAamPropType.ZONE)) {
			notifyZone(prop.getObjectid(), WsActionType.UPDATED);
		}
	}

	private void processDev(BaseEvent apiEvent) {
		AamDev aamDev = NotificationUtil.parseProperties(apiEvent, AamDev.class);
		if (aamDev != null) {
			notifyDev(aamDev.getId());
		}
	}

	private void processDevSource(BaseEvent apiEvent) {
		AamDevSource aamDevSource = NotificationUtil.parseProperties(apiEvent, AamDevSource.class);
		if (aamDevSource != null) {
			notifyDev(aamDevSource.getDevid());
		}
	}

	private void processScheduler(BaseEvent apiEvent) {
		DbItfSchedulers dbItfSchedulers = NotificationUtil.parseProperties(apiEvent, DbItfSchedulers.class);
		// The null check is done inside notifyScheduler, which the calendar path also reuses.
		notifyScheduler(dbItfSchedulers);
	}

	private void notifyScheduler(DbItfSchedulers dbItfSchedulers) {
		if (dbItfSchedulers != null) {
			try {
				// The scheduler's extid means a prop source id or a prop set id depending on its
				// type; any other scheduler type sends nothing.
				if (dbItfSchedulers.getTypeEnum().equals(DbitfESchedulerType.AAM_PROP_SOURCE)) {
					AamPropSource aamPropSource = aamPropSourceDao.loadPropSource(dbItfSchedulers.getExtid());
					notifyProp(aamPropSource.getPropid());
				} else if (dbItfSchedulers.getTypeEnum().equals(DbitfESchedulerType.AAM_PROP_SET)) {
					AamPropSet aamPropSet = aamPropSetDao.get(dbItfSchedulers.getExtid());
					notifyProp(aamPropSet.getPropid());
				}
			} catch (NoRecordException e) {
				//ignore no such records
			}
		}
	}

	private void processSchedulerCalendar(BaseEvent apiEvent) {
		DbItfSchedulerCalendar calendar = NotificationUtil.parseProperties(apiEvent, DbItfSchedulerCalendar.class);
		// A calendar entry is traced to its scheduler. If that scheduler row is gone the Optional
		// is empty and nothing is sent.
		dbItfSchedulersDao.findById(calendar.getSchedulerid())
				.ifPresent(this::notifyScheduler);
	}

	/**
	 * Loads the prop and notifies only when its object type is ZONE. Its objectid is then the zone
	 * id, always sent as UPDATED.
	 */
	private void notifyProp(int propId) {
		try {
			AamProp aamProp = aamPropDao.loadPropById(propId);
			if (aamProp.getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)) {
				notifyZone(aamProp.getObjectid(), WsActionType.UPDATED);
			}
		} catch (NoRecordException e) {
			//ignore no such records
		}
	}

	/**
	 * Walks device, then device sinks, then zone sinks, then zones. A zone reached through several
	 * sinks is notified once per path; for example, two sinks of device 3 both in zone 5 call
	 * notifyZone(5, UPDATED) twice.
	 */
	private void notifyDev(int devId) {
		try {
			List<AamDevSink> aamDevSinks = aamDevSinkDao.listByDevId(devId);
			aamDevSinks.forEach(aamDevSink -> {
				List<AamZoneSink> aamZoneSinks = aamZoneSinkDao.listBySinkId(aamDevSink.getId());
				aamZoneSinks.forEach(aamZoneSink -> notifyZone(aamZoneSink.getZoneid(), WsActionType.UPDATED));
			});
		} catch (NoRecordException e) {
			//ignore no such records
		}
	}

	/**
	 * Single exit point to the base notify. For REMOVED there is no DB lookup, since the row may
	 * already be gone, so the item carries only the id. Otherwise the zone is reloaded and sent
	 * only if it still exists and is CONTENT; for example, zone 7 now typed PHYSICAL returns
	 * without sending.
	 */
	private void notifyZone(int zoneId, WsActionType action) {
		ZoneJson zoneJson;
		if (action.equals(WsActionType.REMOVED)) {
			zoneJson = new ZoneJson();
			zoneJson.setId(zoneId);
		} else {
			Optional<ZoneJson> zoneJsonOpt = aamZoneDao.findById(zoneId);
			if (zoneJsonOpt.isPresent() && zoneJsonOpt.get().getType().equals(NetspkEAamZoneType.CONTENT)) {
				zoneJson = zoneJsonOpt.get();
			} else {
				return;
			}
		}
		this.notify(zoneJson, action);
	}

}
