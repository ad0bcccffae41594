/*
 * Turns database change events on scheduler, scheduler calendar, session and property set tables
 * into agenda item notifications on the agenda topic, for users with the agenda read permission.
 * processNotify dispatches by table name. Each handler either sends a minimal item for a removal
 * or rebuilds the affected agenda items with AgendaUtil from the injected DAOs, sending each
 * through the inherited notify. Scheduler and calendar changes only matter within a window from
 * today to the end of the seventh day after today, and isSimilarEvent decides which items count as
 * the same agenda entry.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.agenda.AgendaItemJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.enums.AgendaItemStatus;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamSessionDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;
import com.dortedex.aam.admin.util.AgendaUtil;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean when the property AgendaNotificationProducer.allowed is missing, and
 * skips it when the property is set to false.
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "AgendaNotificationProducer", name = "allowed", matchIfMissing = true)
public class AgendaNotificationProducer extends BaseProducer<AgendaItemJson> {

    private static final String TOPIC = "/topic/agenda";
    /**
     * Every table listed here has a case in processNotify; adding one without a case only logs an
     * unknown-table error.
     */
    private static final List<String> TABLES = List.of(
            "db_itf_schedulers", "db_itf_scheduler_calendar", "aam_session", "aam_prop_set");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_AGENDA_READ};
    /**
     * The DAOs and the user management service are handed on to AgendaUtil or used for lookups to
     * build agenda item JSON; the class keeps no other state.
     */
    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
    private final AamSessionDao aamSessionDao;
    private final AamZoneDao aamZoneDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final SipStackUsersDao sipStackUsersDao;
    private final DbItfSchedulersDao dbItfSchedulersDao;
    private final SecUsersDao secUsersDao;
    private final UserManagementService userManagementService;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamTemporaryDao aamTemporaryDao;

    AgendaNotificationProducer(
            NotificationSender notificationSender,
            SimpUserRegistry simpUserRegistry,
            DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao,
            AamSessionDao aamSessionDao,
            AamZoneDao aamZoneDao,
            AamPlaylistItemDao aamPlaylistItemDao,
            SipStackUsersDao sipStackUsersDao,
            DbItfSchedulersDao dbItfSchedulersDao,
            SecUsersDao secUsersDao,
            UserManagementService userManagementService,
            AamDevSinkDao aamDevSinkDao,
            AamTemporaryDao aamTemporaryDao) {
        super(notificationSender, simpUserRegistry);
        this.dbItfSchedulerCalendarDao = dbItfSchedulerCalendarDao;
        this.aamSessionDao = aamSessionDao;
        this.aamZoneDao = aamZoneDao;
        this.aamPlaylistItemDao = aamPlaylistItemDao;
        this.sipStackUsersDao = sipStackUsersDao;
        this.dbItfSchedulersDao = dbItfSchedulersDao;
        this.secUsersDao = secUsersDao;
        this.userManagementService = userManagementService;
        this.aamDevSinkDao = aamDevSinkDao;
        this.aamTemporaryDao = aamTemporaryDao;
    }

    /**
     * The body is empty: the method exists so that Springwolf's annotation documents the agenda
     * topic and its payload type.
     */
    @AsyncPublisher(
            operation =
                    @AsyncOperation(
                            channelName = "endpoint: /stomp/notifications topic: " + TOPIC,
                            description =
                                    "Web API websocket sending changed agenda data. Endpoint is on the"
                                            + " wss://serverIP:443/stomp/notifications. Then you need to subscribe to the"
                                            + " topic "
                                            + TOPIC + "."))
    public void documentThis(AgendaNotificationProducer.JsonRpcNotificationAgenda notification) {}

    protected static class JsonRpcNotificationAgenda
            extends JsonRpcNotification<List<NotificationItem<AgendaItemJson>>> {}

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

    @Override
    public boolean isSimilarEvent(NotificationItem<AgendaItemJson> ev1, NotificationItem<AgendaItemJson> ev2) {
        // Similarity is chosen by which ids the first item carries. With both a scheduler id and
        // an event id, the second item must match both, so scheduler 5 with event 9 matches only
        // another item with 5 and 9.
        if (ev1.getData().getSchedulerId() != null && ev1.getData().getEventId() != null) {
            return ev1.getData().getEventId().equals(ev2.getData().getEventId())
                    && ev1.getData().getSchedulerId().equals(ev2.getData().getSchedulerId());
        } else if (ev1.getData().getSchedulerId() != null) {
            // With only a scheduler id, any item of the same scheduler matches whatever its event
            // id, so a removal item built with just a scheduler id covers every event of that
            // scheduler.
            return ev1.getData().getSchedulerId().equals(ev2.getData().getSchedulerId());
        } else {
            // With neither id, the item matches only another item lacking both ids whose SIP
            // caller name and owner type equal the first item's, which must be non-null.
            return ev2.getData().getEventId() == null
                    && ev2.getData().getSchedulerId() == null
                    && ev1.getData().getSipCallerName() != null
                    && ev1.getData().getSipCallerName().equals(ev2.getData().getSipCallerName())
                    && ev1.getData().getOwnerType() != null
                    && ev1.getData().getOwnerType().equals(ev2.getData().getOwnerType());
        }
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {

        switch (apiEvent.getTable()) {
            case "db_itf_schedulers" -> {
                processScheduler(apiEvent);
            }
            case "db_itf_scheduler_calendar" -> {
                processCalendar(apiEvent);
            }
            case "aam_session" -> {
                processAamSession(apiEvent);
            }
            case "aam_prop_set" -> {
                processAamPropSet(apiEvent);
            }
            default -> {
                log.error("Unknown table");
            }
        }
    }

    /**
     * Only updates of a property set matter: every scheduler that uses the set has its items for
     * the window rebuilt, and each is sent as UPDATED. Inserts and removals are ignored.
     */
    private void processAamPropSet(BaseEvent apiEvent) {
        if (apiEvent.getAction().equals(WsActionType.UPDATED)) {
            AamPropSet aamPropSet = NotificationUtil.parseProperties(apiEvent, AamPropSet.class);

            if (aamPropSet != null) {
                List<DbItfSchedulers> schedulers = dbItfSchedulersDao.loadByPropSetId(aamPropSet.getId());
                schedulers.forEach(scheduler -> {
                    List<AgendaItemJson> data = getItemsByScheduler(scheduler);
                    data.forEach(item -> {
                        notify(item, WsActionType.UPDATED);
                    });
                });
            }
        }
    }

    private void processAamSession(BaseEvent apiEvent) {
        AamSession aamSession = NotificationUtil.parseProperties(apiEvent, AamSession.class);

        if (aamSession != null) {
            // A removed session, or an update that leaves a non-scheduled session INACTIVE, is
            // sent as null data with the extra flag set rather than as a rebuilt item.
            if (apiEvent.getAction().equals(WsActionType.REMOVED)
                    || (apiEvent.getAction().equals(WsActionType.UPDATED)
                            && !aamSession.isSched()
                            && aamSession.getStatusEnum().equals(NetspkEAamSourceStatus.INACTIVE))) {
                notify(null, apiEvent.getAction(), true);
            } else {
                // Otherwise the session's items are rebuilt and each is sent with the event's
                // action; a NoRecordException from the lookups ends handling with nothing sent.
                try {
                    List<AgendaItemJson> data = getItemsBySession(aamSession);
                    data.forEach(item -> {
                        notify(item, apiEvent.getAction());
                    });
                } catch (NoRecordException ex) {
                }
            }
        }
    }

    private void processCalendar(BaseEvent apiEvent) {
        DbItfSchedulerCalendar event = NotificationUtil.parseProperties(apiEvent, DbItfSchedulerCalendar.class);

        // Events outside the window are ignored, removals included. The start must be after
        // midnight today and before the end of the day seven days later, so an event two days
        // ahead passes and one eight days ahead does not.
        if (event != null
                && event.getStarttime().isAfter(LocalDate.now().atStartOfDay())
                && event.getStarttime()
                        .isBefore(LocalDate.now().plusDays(7).atTime(LocalTime.MAX))) {
            // A removed event is sent as an item holding only its scheduler id, since the row is
            // gone and cannot be rebuilt.
            if (apiEvent.getAction().equals(WsActionType.REMOVED)) {
                AgendaItemJson data = new AgendaItemJson();
                data.setSchedulerId(event.getSchedulerid());
                notify(data, apiEvent.getAction());
            } else {
                // Other actions rebuild the items for this one event id.
                List<AgendaItemJson> data = getItemsByEvents(event.getId());
                data.forEach(item -> {
                    notify(item, apiEvent.getAction());
                });
            }
        }
    }

    private void processScheduler(BaseEvent apiEvent) {
        DbItfSchedulers schedulers = NotificationUtil.parseProperties(apiEvent, DbItfSchedulers.class);

        if (schedulers != null) {
            // A removed scheduler is sent as an item holding only its id, which matches all of its
            // items under isSimilarEvent.
            if (apiEvent.getAction().equals(WsActionType.REMOVED)) {
                AgendaItemJson data = new AgendaItemJson();
                data.setSchedulerId(schedulers.getId());
                notify(data, apiEvent.getAction());
            } else {
                List<AgendaItemJson> data = getItemsByScheduler(schedulers);
                data.forEach(item -> {
                    notify(item, apiEvent.getAction());
                });
            }
        }
    }

    /**
     * Reloads the session by id before deciding, so the branch and the data come from the stored
     * row rather than the parsed event. A scheduled session is combined with all of today's
     * calendar events, while a non-scheduled one is built by AgendaUtil.getAgendaItemJson from the
     * session alone.
     */
    private List<AgendaItemJson> getItemsBySession(AamSession aamSession) {
        List<AgendaItemJson> results = new ArrayList<>();
        aamSession = aamSessionDao.get(aamSession.getId());
        if (aamSession.isSched()) {
            // load today's scheduler calendar events
            List<DbItfSchedulerCalendar> dbItfSchedulerCalendars = dbItfSchedulerCalendarDao.selectEvents(
                    null, LocalDate.now().atStartOfDay(), LocalDate.now().atTime(LocalTime.MAX));

            // load agenda item json for current session
            List<AgendaItemJson> agendaItemJsons = AgendaUtil.getAgendaItemJsonForScheduler(
                    dbItfSchedulerCalendars, List.of(aamSession), aamZoneDao, aamPlaylistItemDao, aamTemporaryDao);

            // add to result only session with status playing, stop or inactive - no data
            agendaItemJsons.forEach(agendaItemJson -> {
                // Only items that are PLAYING, STOPPED or INACTIVE_NO_DATA are kept; items of any
                // other status built for today's events are dropped.
                if (agendaItemJson.getStatus().equals(AgendaItemStatus.PLAYING)
                        || agendaItemJson.getStatus().equals(AgendaItemStatus.STOPPED)
                        || agendaItemJson.getStatus().equals(AgendaItemStatus.INACTIVE_NO_DATA)) results.add(agendaItemJson);
            });
        } else {
            results.addAll(AgendaUtil.getAgendaItemJson(
                    List.of(aamSession),
                    aamZoneDao,
                    aamDevSinkDao,
                    sipStackUsersDao,
                    secUsersDao,
                    userManagementService,
                    aamTemporaryDao));
        }
        return results;
    }

    /**
     * Loads just the calendar event with this id, with no time bounds, and passes all sessions to
     * AgendaUtil along with it.
     */
    private List<AgendaItemJson> getItemsByEvents(Integer id) {
        List<DbItfSchedulerCalendar> dbItfSchedulerCalendars =
                dbItfSchedulerCalendarDao.selectEvents(List.of(id), null, null);
        List<AamSession> aamSessions = aamSessionDao.getAll();
        return AgendaUtil.getAgendaItemJsonForScheduler(
                dbItfSchedulerCalendars, aamSessions, aamZoneDao, aamPlaylistItemDao, aamTemporaryDao);
    }

    /**
     * Collects the scheduler's calendar events in the same window used by processCalendar, from
     * midnight today to the end of the seventh day after.
     */
    private List<AgendaItemJson> getItemsByScheduler(DbItfSchedulers schedulers) {
        List<AgendaItemJson> result = new ArrayList<>();
        List<DbItfSchedulerCalendar> dbItfSchedulerCalendars =
                dbItfSchedulerCalendarDao.selectEventsByScheduler(
                        schedulers.getId(),
                        LocalDate.now().atStartOfDay(),
                        LocalDate.now().plusDays(7).atTime(LocalTime.MAX));
        // With no events in the window, the sessions are not loaded and an empty list is returned,
        // so the callers send nothing.
        if (!dbItfSchedulerCalendars.isEmpty()) {
            List<AamSession> aamSessions = aamSessionDao.getAll();
            result = AgendaUtil.getAgendaItemJsonForScheduler(
                    dbItfSchedulerCalendars, aamSessions, aamZoneDao, aamPlaylistItemDao, aamTemporaryDao);
        }
        return result;
    }
}
