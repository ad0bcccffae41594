/*
 * Keeps scheduler views current by sending a SchedulerWsData item, holding a zone id and a
 * scheduler id, to /topic/scheduler whenever one of seven related tables changes. processNotify
 * routes each event by table name to a handler. The handler parses the event properties and works
 * out which scheduler ids are affected, either directly or through DAO lookups of prop sources,
 * prop sets, device sources or calendar entries. Each id goes to notifyScheduler, which resolves
 * the zone, calls notifyReload when none is found and then calls the inherited notify.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.base.AamPropSetBase;
import com.dortedex.aam.admin.db.model.base.AamPropSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamColourMap;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.notification.data.SchedulerWsData;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamColouringType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(
        name = "allowed",
        prefix = "SchedulerNotificationProducer",
        matchIfMissing = true)
public class SchedulerNotificationProducer extends BaseProducer<SchedulerWsData> {

    private static final String TOPIC = "/topic/scheduler";

    /**
     * These names must match the case labels in processNotify exactly; a name listed here without
     * a case is only logged as an unknown table.
     */
    private static final List<String> TABLES =
            List.of(
                    "aam_prop_source",
                    "aam_prop_set_source",
                    "aam_dev_source",
                    "aam_prop",
                    "db_itf_schedulers",
                    "db_itf_scheduler_calendar",
                    "aam_colour_map");

    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_SCHEDULER_READ};

    /**
     * These DAOs map changed rows back to the affected scheduler ids and look up each scheduler's
     * zone.
     */
    private final DbItfSchedulersDao dbItfSchedulersDao;
    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamPropSourceDao aamPropSourceDao;
    private final AamPropSetDao aamPropSetDao;

    SchedulerNotificationProducer(
            NotificationSender notificationSender,
            SimpUserRegistry simpUserRegistry,
            DbItfSchedulersDao dbItfSchedulersDao,
            DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao,
            AamDevSourceDao aamDevSourceDao,
            AamPropSourceDao aamPropSourceDao,
            AamPropSetDao aamPropSetDao) {
        super(notificationSender, simpUserRegistry);
        this.dbItfSchedulersDao = dbItfSchedulersDao;
        this.dbItfSchedulerCalendarDao = dbItfSchedulerCalendarDao;
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamPropSourceDao = aamPropSourceDao;
        this.aamPropSetDao = aamPropSetDao;
    }

    @AsyncPublisher(
            operation =
                    @AsyncOperation(
                            channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
                            description =
                                    "Web API websocket sending changed scheduler data. Endpoint is on the wss://serverIP:443"
                                            + "/stomp/notifications"
                                            + ". Then you need to subscribe to the topic "
                                            + TOPIC
                                            + "."))
    @SuppressWarnings("unused")
    public void documentThis(JsonRpcNotificationSchedulerWsData notification) {
        // this is for documentation
    }

    @SuppressWarnings("all")
    protected static class JsonRpcNotificationSchedulerWsData
            extends JsonRpcNotification<List<NotificationItem<SchedulerWsData>>> {}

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

    @Override
    protected boolean isSimilarEvent(
            NotificationItem<SchedulerWsData> ev1, NotificationItem<SchedulerWsData> ev2) {
        // zone id is null for removed schedulers
        return Objects.equals(ev1.getData().getZoneId(), ev2.getData().getZoneId())
                && ev1.getData().getSchedulerId().equals(ev2.getData().getSchedulerId());
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        switch (apiEvent.getTable()) {
            case "db_itf_schedulers" -> processDbItfSchedulers(apiEvent);
            case "db_itf_scheduler_calendar" -> processDbItfSchedulerCalendar(apiEvent);
            case "aam_prop_source" -> processPropSource(apiEvent);
            case "aam_prop_set_source" -> processPropSetSource(apiEvent);
            case "aam_dev_source" -> processDevSource(apiEvent);
            case "aam_prop" -> processProp(apiEvent);
            case "aam_colour_map" -> processColourMap(apiEvent);
            // Unlisted tables are logged and produce no notification.
            default -> log.error("Unknown table");
        }
    }

    /**
     * Returns true when no item in the event cache returned by getEventCache already has this
     * scheduler id. For example, with cached items for schedulers 4 and 9, id 4 gives false and id
     * 5 gives true. Only the direct scheduler and calendar handlers use this check; the indirect
     * handlers notify regardless of the cache.
     */
    private boolean isSchedulerNotProcessed(Integer schedulerId) {
        return getEventCache().stream()
                .noneMatch(item -> item.getData().getSchedulerId().equals(schedulerId));
    }

    private void processDbItfSchedulers(BaseEvent apiEvent) {
        DbItfSchedulers scheduler = NotificationUtil.parseProperties(apiEvent, DbItfSchedulers.class);
        if (scheduler != null && isSchedulerNotProcessed(scheduler.getId())) {
            // The event's own action is passed on, so a removal here produces an item with a null
            // zone id.
            notifyScheduler(scheduler.getId(), apiEvent.getAction());
        }
    }

    private void processDbItfSchedulerCalendar(BaseEvent apiEvent) {
        DbItfSchedulerCalendar event = NotificationUtil.parseProperties(apiEvent,
                DbItfSchedulerCalendar.class);
        // A calendar change counts only for an entry whose start time lies strictly after the
        // start of today and strictly before the last moment of the day fourteen days ahead. An
        // entry starting exactly at today's midnight, or three weeks out, is ignored.
        if (event != null
                && isSchedulerNotProcessed(event.getSchedulerid())
                && event.getStarttime().isAfter(LocalDate.now().atStartOfDay())
                && event.getStarttime().isBefore(LocalDate.now().plusDays(14).atTime(LocalTime.MAX))) {
            notifyScheduler(event.getSchedulerid(), apiEvent.getAction());
        }
    }

    private void processPropSource(BaseEvent apiEvent) {
        AamZoneBind aamPropSource = NotificationUtil.parseProperties(apiEvent, AamZoneBind.class);
        // Removals are skipped. For other actions, the parsed id is used as a prop source id to
        // load every scheduler bound to it, and each one is sent as UPDATED.
        if (aamPropSource != null && !apiEvent.getAction().equals(WsActionType.REMOVED)) {
            List<DbItfSchedulers> dbItfSchedulers = dbItfSchedulersDao
                    .loadByPropSourceId(aamPropSource.getId());
            dbItfSchedulers.forEach(
                    scheduler -> notifyScheduler(scheduler.getId(), WsActionType.UPDATED));
        }
    }

    private void processPropSetSource(BaseEvent apiEvent) {
        AamPropSetSource aamPropSetSource = NotificationUtil.parseProperties(apiEvent,
                AamPropSetSource.class);
        // Unlike the other indirect handlers, this one does not filter out removals: every
        // scheduler using the prop set is sent as UPDATED, whatever the action.
        if (aamPropSetSource != null) {
            List<DbItfSchedulers> dbItfSchedulers = dbItfSchedulersDao
                    .loadByPropSetId(aamPropSetSource.getPropsetid());
            dbItfSchedulers.forEach(
                    scheduler -> notifyScheduler(scheduler.getId(), WsActionType.UPDATED));
        }
    }

    private void processDevSource(BaseEvent apiEvent) {
        AamDevSource aamDevSource = NotificationUtil.parseProperties(apiEvent, AamDevSource.class);
        if (aamDevSource != null && !apiEvent.getAction().equals(WsActionType.REMOVED)) {
            try {
                // The stored device source is reloaded so its prop sources can be read. If the row
                // is gone, the NoRecordException below is caught and nothing is sent.
                aamDevSource = aamDevSourceDao.getAamDevSource(aamDevSource.getId());
                if (aamDevSource.getAamPropSources() != null) {
                    List<Integer> propSourceIds =
                            aamDevSource.getAamPropSources().stream().map(AamPropSourceBase::getId).toList();
                    // The scheduler lookup is skipped when the device has no prop sources.
                    if (!propSourceIds.isEmpty()) {
                        List<DbItfSchedulers> dbItfSchedulers = dbItfSchedulersDao
                                .loadByPropSourceIds(propSourceIds);
                        dbItfSchedulers.forEach(
                                schedulers -> notifyScheduler(schedulers.getId(), WsActionType.UPDATED));
                    }
                }
            } catch (NoRecordException e) {
                // Record is removed
            }
        }
    }

    private void processProp(BaseEvent apiEvent) {
        AamProp aamProp = NotificationUtil.parseProperties(apiEvent, AamProp.class);
        if (aamProp != null && !apiEvent.getAction().equals(WsActionType.REMOVED)) {
            // A prop reaches schedulers in two ways, through prop sources and through prop sets,
            // so both id lists are collected. A scheduler found by both queries is notified twice.
            List<AamPropSource> aamPropSources = aamPropSourceDao.findByPropId(aamProp.getId());
            List<Integer> propSourceIds =
                    aamPropSources.stream().map(AamPropSourceBase::getId).toList();
            List<AamPropSet> aamPropSets = aamPropSetDao.findByPropId(aamProp.getId());
            List<Integer> propSetIds = aamPropSets.stream().map(AamPropSetBase::getId).toList();

            if (!propSourceIds.isEmpty()) {
                List<DbItfSchedulers> dbItfSchedulers = dbItfSchedulersDao
                        .loadByPropSourceIds(propSourceIds);
                dbItfSchedulers.forEach(
                        schedulers -> notifyScheduler(schedulers.getId(), WsActionType.UPDATED));
            }

            if (!propSetIds.isEmpty()) {
                List<DbItfSchedulers> dbItfSchedulers = dbItfSchedulersDao.loadByPropSetIds(propSetIds);
                dbItfSchedulers.forEach(
                        schedulers -> notifyScheduler(schedulers.getId(), WsActionType.UPDATED));
            }
        }
    }

    private void processColourMap(BaseEvent apiEvent) {
        AamColourMap colourMap = NotificationUtil.parseProperties(apiEvent, AamColourMap.class);
        if (colourMap != null && !apiEvent.getAction().equals(WsActionType.REMOVED)) {
            // The colour map's object id means different things by type. For SCHEDULER it is the
            // scheduler id itself; for CALENDAR it is a calendar entry id that must be resolved to
            // its scheduler. Other types are ignored.
            if (colourMap.getType().equals(NetspkEAamColouringType.SCHEDULER.getCode())) {
                notifyScheduler(colourMap.getObjectid(), WsActionType.UPDATED);
            } else if (colourMap.getType().equals(NetspkEAamColouringType.CALENDAR.getCode())) {
                try {
                    // If the calendar entry no longer exists, NoRecordException is thrown and
                    // caught, so nothing is sent.
                    DbItfSchedulerCalendar event = dbItfSchedulerCalendarDao.getById(colourMap.getObjectid());
                    notifyScheduler(event.getSchedulerid(), WsActionType.UPDATED);
                } catch (NoRecordException e) {
                    // Record is removed
                }
            }
        }
    }

    private void notifyScheduler(Integer schedulerId, WsActionType action) {
        Integer zoneId = null;
        // For REMOVED no lookup is made and the zone id stays null.
        if (!action.equals(WsActionType.REMOVED)) {
            zoneId = dbItfSchedulersDao.getZoneId(schedulerId);
            // When a scheduler that is not being removed has no zone, notifyReload is called first
            // and the item is still sent with a null zone id. isSimilarEvent then matches that
            // item against removal items for the same scheduler.
            if (zoneId == null) {
                notifyReload();
            }
        }
        SchedulerWsData data = new SchedulerWsData(zoneId, schedulerId);
        notify(data, action);
    }
}
