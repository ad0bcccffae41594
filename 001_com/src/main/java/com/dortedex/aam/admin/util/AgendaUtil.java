/*
 * Builds the agenda rows for live sessions and scheduler events, turning database entities into
 * AgendaItemJson objects that carry a status, sources and destinations. Scheduler events are
 * grouped per scheduler and split into started and planned by comparing start times with the
 * current time. Each chosen event gets a status from setSchedulerStatus first; prepareAgendaItem
 * then fills its fields and may override that status for a disabled zone or source. Live sessions
 * are handled separately: only open or streaming sessions are kept, and a session appears only
 * when at least one destination resolves. A started event's status comes from matching a live
 * session by source and prop, and then from the playlist length or the event length to decide
 * whether it has ended.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.ErrorJson;
import com.dortedex.aam.admin.api.json.EventSourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.agenda.AgendaDestinationJson;
import com.dortedex.aam.admin.api.json.agenda.AgendaItemJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.db.model.base.AamPropSetSourceBase;
import com.dortedex.aam.admin.db.model.base.DbItfSchedulerCalendarBase;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.enums.AamGeneralResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatus;
import com.dortedex.aam.admin.enums.AgendaDestinationType;
import com.dortedex.aam.admin.enums.AgendaItemStatus;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;
import com.dortedex.aam.admin.util.usermanagement.UserUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AgendaUtil {

  /**
   * Session statuses that count as playing; getAgendaItemJson keeps only sessions in one of these,
   * and setStatus maps them to PLAYING.
   */
  public static final List<NetspkEAamSourceStatus> PLAYING_STATUS_LIST = List.of(
      NetspkEAamSourceStatus.OPEN,
      NetspkEAamSourceStatus.STREAMING
  );
  /**
   * Session statuses that setStatus reports as ERROR, but only when the session's result status is
   * not OK; otherwise they stay PROCESSING.
   */
  public static final List<NetspkEAamSourceStatus> POSSIBLE_ERROR_STATUS_LIST = List.of(
      NetspkEAamSourceStatus.DISABLED,
      NetspkEAamSourceStatus.READY
  );

  /**
   * Throws so that no instance can be created, even through reflection; every member is static.
   */
  private AgendaUtil() {
    throw new IllegalStateException("Utility class");
  }



  /**
   * Initializes "next agenda" data for given schedulerEvents
   *
   * @param dbItfSchedulerCalendars Scheduler events for given schedulers
   * @param aamZoneDao DAO
   * @return list with agendas
   */
  public static List<AgendaItemJson> getAgendaItemJsonForScheduler(List<DbItfSchedulerCalendar> dbItfSchedulerCalendars,
                                                                   List<AamSession> aamSessions, AamZoneDao aamZoneDao,
                                                                   AamPlaylistItemDao aamPlaylistItemDao, AamTemporaryDao aamTemporaryDao) {
    List<AgendaItemJson> result = new ArrayList<>();
    // Grouping lets each scheduler be judged on its own, so one scheduler's latest started event
    // does not hide another's.
    Map<Integer, List<DbItfSchedulerCalendar>> schedulerEvents = getSchedulerEventMap(dbItfSchedulerCalendars);
    schedulerEvents.forEach((schedulerId, events) -> {
      // An event whose start time equals the current time exactly is neither before nor after it,
      // so it lands in neither list and is skipped on this pass.
      List<DbItfSchedulerCalendar> startedEvents = events.stream().filter(item -> item.getStarttime().isBefore(LocalDateTime.now())).toList();
      List<DbItfSchedulerCalendar> plannedEvents = events.stream().filter(item -> item.getStarttime().isAfter((LocalDateTime.now()))).toList();
      // Only the most recently started event per scheduler is shown; older started events are
      // treated as superseded.
      Optional<DbItfSchedulerCalendar> startedEvent = startedEvents.stream().max(Comparator.comparing(DbItfSchedulerCalendarBase::getStarttime));
      if (startedEvent.isPresent()) {
        DbItfSchedulerCalendar event = startedEvent.get();
        AgendaItemJson agendaItemJson = new AgendaItemJson();
        setSchedulerStatus(agendaItemJson, event, aamSessions, aamPlaylistItemDao);
        // Finished started events are dropped. The check runs before prepareAgendaItem, so a DONE
        // item is never overridden to an inactive status and kept.
        if (!agendaItemJson.getStatus().equals(AgendaItemStatus.DONE)) {
          prepareAgendaItem(agendaItemJson, startedEvent.get(), 0, aamZoneDao, aamTemporaryDao);
          result.add(agendaItemJson);
        }
      }


      // The announcement check looks at the first planned event in list order, and the category
      // comes from the scheduler, so all events of one scheduler share it.
      if (!plannedEvents.isEmpty() && isEventOfCategory(plannedEvents.getFirst(), NetspkEAamSourceCategory.ANNOUNCEMENT)) {
        DbItfSchedulerCalendar nextPlannedEvent = plannedEvents.stream().min(Comparator.comparing(DbItfSchedulerCalendarBase::getStarttime)).get();
        AgendaItemJson agendaItemJson = new AgendaItemJson();
        setSchedulerStatus(agendaItemJson, nextPlannedEvent, aamSessions, aamPlaylistItemDao);
        // For announcements only the earliest planned event is listed, and nextCounter holds how
        // many more follow it, e.g. three planned events give one row with nextCounter 2.
        prepareAgendaItem(agendaItemJson, nextPlannedEvent, plannedEvents.size() - 1, aamZoneDao, aamTemporaryDao);
        result.add(agendaItemJson);
      } else {
        // For other categories every planned event gets its own row, each with nextCounter 0 and
        // status PLANNED unless prepareAgendaItem overrides it.
        plannedEvents.forEach(event -> {
          AgendaItemJson agendaItemJson = new AgendaItemJson();
          setSchedulerStatus(agendaItemJson, event, aamSessions, aamPlaylistItemDao);
          prepareAgendaItem(agendaItemJson, event, 0, aamZoneDao, aamTemporaryDao);
          result.add(agendaItemJson);
        });
      }
    });
    return result;
  }


  /**
   * available aam sessions as agenda items list
   *
   * @param aamSessions      available sessions from aam dashboard
   * @return listo of available sessions as agenda items list
   */
  public static List<AgendaItemJson> getAgendaItemJson(List<AamSession> aamSessions,
                                                        AamZoneDao aamZoneDao,
                                                        AamDevSinkDao aamDevSinkDao,
                                                        SipStackUsersDao sipStackUsersDao,
                                                        SecUsersDao secUsersDao,
                                                        UserManagementService userManagementService,
                                                        AamTemporaryDao aamTemporaryDao) {
    List<AgendaItemJson> results = new ArrayList<>();
    aamSessions.forEach(aamSession -> {
      // Sessions outside OPEN or STREAMING are skipped, so setStatus below always yields PLAYING
      // for the rows built here.
      if (PLAYING_STATUS_LIST.contains(aamSession.getStatusEnum())) {
        AgendaItemJson agendaItemJson = new AgendaItemJson();
        agendaItemJson.setSessionId(aamSession.getId());
        agendaItemJson.setCategory(aamSession.getAamDevSource().getAamCategory().getTypeEnum());
        setStatus(agendaItemJson, aamSession);
        agendaItemJson.setOwnerType(aamSession.getOwnerTypeEnum());
        List<AgendaDestinationJson> destinations = new ArrayList<>();
        // A session bound directly to a zone gets exactly that zone as its destination; otherwise
        // the destinations come from the props its source is routed to.
        if (aamSession.getAamProp().getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)) {
          AamZone aamZone = aamZoneDao.getAamZone(aamSession.getAamProp().getObjectid());
          AgendaDestinationJson destinationJson = prepareZoneDestination(aamZoneDao, aamDevSinkDao, aamTemporaryDao, aamZone);
          if (destinationJson != null) {
            destinations.add(destinationJson);
          }
        } else {  // check propSource for destinations
          if (aamSession.getAamDevSource().getAamPropSources() != null && !aamSession.getAamDevSource().getAamPropSources().isEmpty()) {
            // Only zone and device sink props become destinations; prepareAgendaDestination
            // handles exactly these two types.
            aamSession.getAamDevSource().getAamPropSources().stream()
                .filter(aamPropSource -> aamPropSource.getAamProp().getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)
                    || aamPropSource.getAamProp().getObjectTypeEnum().equals(NetspkEAamPropType.DEV_SINK))
                .forEach(aamPropSource -> destinations.add(prepareAgendaDestination(aamPropSource, aamZoneDao, aamDevSinkDao, aamTemporaryDao)));
          }
        }
        // SIP callers are named by their description and web users by full name; both go into the
        // same caller-name field, and other owner types leave it unset.
        if (aamSession.getOwnerTypeEnum().equals(NetspkEAamSessionOwnerType.SIP_USER)) {
          SipStackUsers user = sipStackUsersDao.load(aamSession.getOwnerid());
          agendaItemJson.setSipCallerName(user.getDescr());
        }
        if (aamSession.getOwnerTypeEnum().equals(NetspkEAamSessionOwnerType.WEB)) {
          SecUsers user = secUsersDao.getSecUser(aamSession.getOwnerid());
          agendaItemJson.setSipCallerName(UserUtil.getFullName(user, userManagementService));
        }
        // A session with no resolved destination produces no row at all.
        if (!destinations.isEmpty()) {
          agendaItemJson.setDestinations(destinations);
          List<EventSourceJson> sources = new ArrayList<>();
          // The source entry is added only when the prop source list exists; an empty list still
          // yields an entry, just without priority data.
          if (aamSession.getAamDevSource().getAamPropSources() != null) {
            EventSourceJson eventSourceJson = getEventSourceJson(aamSession);
            sources.add(eventSourceJson);
          }
          agendaItemJson.setSources(sources);
          results.add(agendaItemJson);
        }
      }
    });
    return results;
  }

  private static AgendaDestinationJson prepareZoneDestination(AamZoneDao aamZoneDao, AamDevSinkDao aamDevSinkDao,
                                                              AamTemporaryDao aamTemporaryDao, AamZone aamZone) {
    // getByZone decides how the zone is shown; a null type makes this method return null, and
    // getAgendaItemJson then adds no destination for the zone.
    AgendaDestinationType type = AgendaDestinationType.getByZone(aamZone, aamZoneDao, aamTemporaryDao);
    if (type != null) {
      if (type.equals(AgendaDestinationType.PAGING_CALL)) {
        // A paging call zone is shown as the device behind its first sink, so the zone needs at
        // least one sink; getFirst throws on an empty list.
        AamDevSink aamDevSink = aamDevSinkDao.getAamDevSinkWithDev(aamZone.getZoneSinks().getFirst().getSinkid());
        return new AgendaDestinationJson(aamZone.getId(), aamDevSink.getAamDev().getStringid(), aamDevSink.getAamDev().getName(), type);
      } else {
        // Other zone types are shown by zone id and name with no device string id.
        return new AgendaDestinationJson(aamZone.getId(), null, aamZone.getName(), type);
      }
    }
    return null;
  }

  /**
   * Resolves a routed prop to a destination: zone props go through prepareZoneDestination, device
   * sink props are looked up directly, and any other prop type gives null.
   */
  private static AgendaDestinationJson prepareAgendaDestination(AamPropSource aamPropSource,
                                                                AamZoneDao aamZoneDao,
                                                                AamDevSinkDao aamDevSinkDao,
                                                                AamTemporaryDao aamTemporaryDao) {
    if (aamPropSource.getAamProp().getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)) {
      AamZone aamZone = aamZoneDao.getAamZone(aamPropSource.getAamProp().getObjectid());
      return prepareZoneDestination(aamZoneDao, aamDevSinkDao, aamTemporaryDao, aamZone);
    } else if (aamPropSource.getAamProp().getObjectTypeEnum().equals(NetspkEAamPropType.DEV_SINK)) {
      AamDevSink aamDevSink = aamDevSinkDao.getAamDevSinkWithDev(aamPropSource.getAamProp().getObjectid());
      // The destination id here is the device id, not the sink id used for the lookup.
      return new AgendaDestinationJson(aamDevSink.getAamDev().getId(), aamDevSink.getAamDev().getStringid(), aamDevSink.getAamDev().getName(),
          AgendaDestinationType.DEV_SINK);
    }
    return null;
  }

  /**
   * Describes the session's source as one EventSourceJson for the agenda row.
   */
  private static EventSourceJson getEventSourceJson(AamSession aamSession) {
    EventSourceJson eventSourceJson = new EventSourceJson();
    // Priority and priority group come from the first routed prop source; with an empty list both
    // stay unset.
    if (!aamSession.getAamDevSource().getAamPropSources().isEmpty()) {
      AamPropSource aamPropSource = aamSession.getAamDevSource().getAamPropSources().getFirst();
      eventSourceJson.setPriorityGroup(SourcePriorityGroup.priorityGroup(aamPropSource.getPriority()));
      eventSourceJson.setPriority(aamPropSource.getPriority());
    }
    eventSourceJson.setSourceId(aamSession.getAamDevSource().getId());
    eventSourceJson.setSourceName(aamSession.getAamDevSource().getName());
    eventSourceJson.setSourceType(aamSession.getAamDevSource().getTypeEnum());
    // Always marked active, since only playing sessions reach this method.
    eventSourceJson.setActive(true);
    return eventSourceJson;
  }

  /**
   * Sets possible agenda data into AgendaItemJson from given scheduler event
   *
   * @param agendaItemJson          Agenda item to prepare
   * @param dbItfSchedulerCalendar  Scheduler event to get data from
   * @param nextCounter             Counter of remaining not started events for same scheduler
   */
  private static void prepareAgendaItem(AgendaItemJson agendaItemJson, DbItfSchedulerCalendar dbItfSchedulerCalendar, Integer nextCounter, AamZoneDao aamZoneDao, AamTemporaryDao aamTemporaryDao) {
    // The event is converted with the same helper used for event JSON, so the agenda row shares
    // its scheduler id, category, sources and time range.
    EventJson eventJson = SchedulerServiceUtils.eventsToJson(dbItfSchedulerCalendar);
    agendaItemJson.setSchedulerId(eventJson.getSchedulerId());
    agendaItemJson.setEventId(eventJson.getId());
    agendaItemJson.setCategory(eventJson.getCategory());
    agendaItemJson.setOwnerType(NetspkEAamSessionOwnerType.SCHEDULER);
    agendaItemJson.setSources(eventJson.getSources());
    agendaItemJson.setStartTime(eventJson.getFrom());
    agendaItemJson.setEndTime(eventJson.getTo());
    agendaItemJson.setNextCounter(nextCounter);
    AamZone aamZone = aamZoneDao.getAamZone(eventJson.getZoneId());
    // A scheduler event always has exactly one destination, its zone, and no device string id.
    agendaItemJson.setDestinations(List.of(new AgendaDestinationJson(aamZone.getId(),null, aamZone.getName(),  AgendaDestinationType.getByZone(aamZone, aamZoneDao, aamTemporaryDao))));
    // This runs after setSchedulerStatus and replaces its status; a disabled zone takes precedence
    // over a disabled source.
    if (aamZone.getAamProp().getEnableEnum().equals(NetspkEAamDefaultBool.FALSE)) {
      agendaItemJson.setStatus(AgendaItemStatus.INACTIVE_DESTINATION);
    } else if (isDisabledSource(dbItfSchedulerCalendar)) {
      agendaItemJson.setStatus(AgendaItemStatus.INACTIVE_SOURCE);
    }
  }

  /**
   * Reports whether the source the scheduler would play is disabled, checking a directly bound
   * prop source and then a selected prop set entry.
   */
  private static boolean isDisabledSource(DbItfSchedulerCalendar dbItfSchedulerCalendar) {
    boolean result = false;
    if (dbItfSchedulerCalendar.getScheduler().getAamPropSource() != null) {
      result = !dbItfSchedulerCalendar.getScheduler().getAamPropSource().getSource().getEnable();
    }
    // Selector 0 means no entry is chosen, and the size check keeps the index in range; when both
    // a prop source and a prop set exist, the prop set result replaces the earlier one.
    if (dbItfSchedulerCalendar.getScheduler().getAamPropSet() != null &&
        dbItfSchedulerCalendar.getScheduler().getAamPropSet().getSelector() != 0 &&
        dbItfSchedulerCalendar.getScheduler().getAamPropSet().getPropSetSources().size() >= dbItfSchedulerCalendar.getScheduler().getAamPropSet().getSelector()) {
      // Selector is 1-based and indexes the list in its stored order, e.g. selector 2 reads the
      // second element.
      AamPropSource aamPropSource = dbItfSchedulerCalendar.getScheduler().getAamPropSet().getPropSetSources().get(dbItfSchedulerCalendar.getScheduler().getAamPropSet().getSelector() - 1).getAamPropSource();
      result = !aamPropSource.getSource().getEnable();
    }
    return result;
  }

  /**
   * Groups events by scheduler id while keeping their input order inside each list; the HashMap
   * does not keep the order of scheduler ids.
   */
  private static Map<Integer, List<DbItfSchedulerCalendar>> getSchedulerEventMap(List<DbItfSchedulerCalendar> schedulerCalendars) {
    Map<Integer, List<DbItfSchedulerCalendar>> result = new HashMap<>();
    schedulerCalendars.forEach(schedulerCalendar -> {
      if (!result.containsKey(schedulerCalendar.getSchedulerid())) {
        result.put(schedulerCalendar.getSchedulerid(), new ArrayList<>());
      }
      result.get(schedulerCalendar.getSchedulerid()).add(schedulerCalendar);
    });
    return result;
  }

  /**
   * Set status for agenda table UI
   *
   * @param agendaItemJson see {@link AgendaItemJson}
   * @param aamSession     info about session
   */
  private static void setStatus(AgendaItemJson agendaItemJson, AamSession aamSession) {
    // PROCESSING stays the status for any session status the branches below do not name.
    AgendaItemStatus result = AgendaItemStatus.PROCESSING;
    AamResultStatus resultStatus = AamResultStatusUtil.getResultStatus(aamSession.getResultType(), aamSession.getResultId());
    if (PLAYING_STATUS_LIST.contains(aamSession.getStatusEnum())) {
      result = AgendaItemStatus.PLAYING;
    } else if ((POSSIBLE_ERROR_STATUS_LIST.contains(aamSession.getStatusEnum())) && resultStatus != AamGeneralResultStatus.OK) {
      result = AgendaItemStatus.ERROR;
      agendaItemJson.setErrorData(new ErrorJson(resultStatus, aamSession.getResultType(), aamSession.getResultId()));
    } else if (aamSession.getStatusEnum().equals(NetspkEAamSourceStatus.INACTIVE)) {
      result = AgendaItemStatus.INACTIVE_NO_DATA;
    }
    agendaItemJson.setStatus(result);
  }

  /**
   * Events already started get a status from live sessions and timing; events still in the future
   * are always PLANNED.
   */
  private static void setSchedulerStatus(AgendaItemJson agendaItemJson, DbItfSchedulerCalendar dbItfSchedulerCalendar,
                                         List<AamSession> aamSessions, AamPlaylistItemDao aamPlaylistItemDao) {
    if (dbItfSchedulerCalendar.getStarttime().isBefore(LocalDateTime.now())) {
      setRunningStatus(agendaItemJson, dbItfSchedulerCalendar, aamSessions, aamPlaylistItemDao);
    } else {
      agendaItemJson.setStatus(AgendaItemStatus.PLANNED);
    }

  }

  /**
   * Starts from READY and only moves away when a matching session or an elapsed time justifies it.
   */
  private static void setRunningStatus(AgendaItemJson agendaItemJson, DbItfSchedulerCalendar dbItfSchedulerCalendar, List<AamSession> aamSessions, AamPlaylistItemDao aamPlaylistItemDao) {
    AgendaItemStatus result = AgendaItemStatus.READY;
    if (Boolean.TRUE.equals(dbItfSchedulerCalendar.getScheduler().getStarted()) || isEventOfCategory(dbItfSchedulerCalendar, NetspkEAamSourceCategory.ANNOUNCEMENT)) {  // When scheduler is started or is announcement
      Integer propId;
      Integer aamDevSourceId = null;
      boolean enabled = true;
      // A scheduler uses either one prop source or a prop set; with a set, its enable flag and its
      // selected entry decide which source to match.
      if (dbItfSchedulerCalendar.getScheduler().getAamPropSource() != null) {
        propId = dbItfSchedulerCalendar.getScheduler().getAamPropSource().getPropid();
        aamDevSourceId = dbItfSchedulerCalendar.getScheduler().getAamPropSource().getSourceid();
      } else {
        AamPropSet aamPropSet = dbItfSchedulerCalendar.getScheduler().getAamPropSet();
        enabled = aamPropSet.isEnable();
        propId = aamPropSet.getPropid();
        // isSelected sorts by sequence, so the selected entry is the one at the selector's
        // position in that order; if none matches, the source id stays null and the status stays
        // READY.
        Optional<AamPropSetSource> propSetSourceOptional = aamPropSet.getPropSetSources()
            .stream().filter(aamPropSetSource ->
                isSelected(aamPropSet.getSelector(), aamPropSet.getPropSetSources(), aamPropSetSource)).findFirst();
        if (propSetSourceOptional.isPresent()) {
          aamDevSourceId = propSetSourceOptional.get().getAamPropSource().getSourceid();
        }
      }

      if (aamDevSourceId != null) {
        Integer finalAamDevSourceId = aamDevSourceId;
        // The first live session whose source and prop match the event decides its status; the
        // unchanged local copy is needed because the lambda needs a variable that is never
        // reassigned.
        Optional<AamSession> eventSessionOpt = aamSessions.stream().filter(aamSession -> filterEventSession(aamSession, propId, finalAamDevSourceId)).findFirst();
        if (eventSessionOpt.isPresent()) {
          AamSession aamSession = eventSessionOpt.get();
          agendaItemJson.setSessionId(aamSession.getId());
          setStatus(agendaItemJson, aamSession);
          // setStatus also writes the status and any error data into the item; the value read here
          // is what the checks below adjust.
          result = agendaItemJson.getStatus();
          if (result.equals(AgendaItemStatus.PLAYING)) {
            // A session still playing past the event's computed end counts as DONE and loses its
            // session id, so the row no longer points to it.
            if (isDone(dbItfSchedulerCalendar, aamPlaylistItemDao)) {
              result = AgendaItemStatus.DONE;
              agendaItemJson.setSessionId(null);
            } else if (!enabled) {
              result = AgendaItemStatus.READY;
            }
          }
        } else if (isEventOfCategory(dbItfSchedulerCalendar, NetspkEAamSourceCategory.ANNOUNCEMENT)) {
          result = AgendaItemStatus.DONE;
        }
      }
    } else if (isEventOfCategory(dbItfSchedulerCalendar, NetspkEAamSourceCategory.MUSIC)) {
      if (isDone(dbItfSchedulerCalendar, aamPlaylistItemDao)) {
        result = AgendaItemStatus.DONE;
      }
    }
    agendaItemJson.setStatus(result);
  }

  /**
   * Sorts a copy by sequence so the caller's list keeps its order, then treats selector as a
   * 1-based position, e.g. sequences 3, 1, 2 with selector 2 select the entry with sequence 2.
   * Selector 0 or one past the size selects nothing.
   */
  public static boolean isSelected(Integer selector, List<AamPropSetSource> propSetSources, AamPropSetSource candidate) {
    List<AamPropSetSource> sorted = new ArrayList<>(propSetSources);
    sorted.sort(Comparator.comparingInt(AamPropSetSourceBase::getSequence));
    if (selector > 0 && selector <= sorted.size()) {
      // Entries are matched by id, so an equal copy of the entry still counts as selected.
      return sorted.get(selector - 1).getId().equals(candidate.getId());
    }
    return false;
  }

  /**
   * A session matches when its source is the event's source and its prop is the event's prop; a
   * shared session also matches when it is bound to the whole site.
   */
  private static boolean filterEventSession(AamSession aamSession, Integer propId, Integer aamDevSourceId) {
    boolean result = aamSession.getSourceid().equals(aamDevSourceId);
    if (aamSession.isShare()) {
      result = result && (aamSession.getAamProp().getObjectTypeEnum().equals(NetspkEAamPropType.SITE) || aamSession.getPropid().equals(propId));
    } else {
      result = result && aamSession.getPropid().equals(propId);
    }
    return result;
  }

  /**
   * Works for music and jingle only.
   * Calculate if ended.
   *
   * @param event current/started event
   * @param aamPlaylistItemDao aamPlaylistItemDao
   *
   * @return true when scheduler is done
   */
  private static boolean isDone(DbItfSchedulerCalendar event, AamPlaylistItemDao aamPlaylistItemDao) {
    // Null stays the end time for categories other than music and announcement, and the method
    // then returns false.
    LocalDateTime endTime = null;

    if (isEventOfCategory(event, NetspkEAamSourceCategory.MUSIC)) { //Music
      // Music ends after the event length in minutes, e.g. a start at 10:00 with length 30 ends at
      // 10:30.
      endTime = event.getStarttime().plusMinutes(event.getLength());
    } else if (isEventOfCategory(event, NetspkEAamSourceCategory.ANNOUNCEMENT)) { //Jingle / announcement
      // For a prop set, the selected entry is used, or the first entry when none is selected.
      AamPropSource propSource = event.getScheduler().getAamPropSource();
      if (propSource == null) {
        AamPropSet aamPropSet = event.getScheduler().getAamPropSet();
        propSource = aamPropSet.getPropSetSources().stream()
            .filter(propSetSource -> isSelected(aamPropSet.getSelector(), aamPropSet.getPropSetSources(), propSetSource))
            .findFirst().orElse(aamPropSet.getPropSetSources().getFirst()).getAamPropSource();
      }
      // The playlist is looked up by the prop id of the source itself, not of the scheduler's
      // prop.
      List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(propSource.getSource().getPropid());
      int duration = 0;
      for (AamPlaylistItem item : items) {
        duration += item.getAamLibraryItem().getDuration();
      }
      // Durations are added as milliseconds, e.g. items of 2000 and 3500 end the announcement 5.5
      // seconds after the start.
      endTime = event.getStarttime().plus(duration, ChronoUnit.MILLIS);
    }

    // Done only once the end time is strictly in the past.
    return endTime != null && endTime.isBefore(LocalDateTime.now());
  }

  /**
   * The category comes from the scheduler's source, so every event of one scheduler has the same
   * category.
   */
  private static boolean isEventOfCategory(DbItfSchedulerCalendar dbItfSchedulerCalendar, NetspkEAamSourceCategory category) {
    boolean result;
    if (dbItfSchedulerCalendar.getScheduler().getAamPropSource() != null) {
      result = dbItfSchedulerCalendar.getScheduler().getAamPropSource().getSource().getAamCategory().getTypeEnum().equals(category);
    } else {
      // For a prop set the category of its first entry is used, whichever entry is selected; the
      // set must not be empty, because getFirst throws on an empty list.
      result = dbItfSchedulerCalendar.getScheduler().getAamPropSet().getPropSetSources().getFirst().getAamPropSource().getSource().getAamCategory().getTypeEnum().equals(category);
    }
    return result;
  }
}
