/*
 * Builds one day's agenda and controls scheduler events and live sessions. The agenda joins
 * scheduler calendar entries with the current AAM sessions, and sessions are looked up only when
 * the date is today. Start and stop requests are not carried out here: each one writes an
 * AamMaintenance command row in RUN state and returns its id. The caller then polls checkCommand
 * with that id, which deletes the row once it reaches IDLE and reports success or throws.
 * selectSource does not use a command row; it writes the chosen source straight into the event's
 * property set.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.agenda.AgendaItemJson;
import com.dortedex.aam.admin.db.model.base.AamSessionBase;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamSchedEventDao;
import com.dortedex.aam.admin.orm.dao.AamSessionDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;
import com.dortedex.aam.admin.util.AgendaUtil;
import com.dortedex.aam.admin.util.usermanagement.OauthPermissionUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.AppEResult;
import cz.nn.netspeaker.common.gen.enums.AppEResultType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionCommand;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import static com.dortedex.aam.admin.error.AgendaExceptionCodes.AXIS_AAM_NOT_MULTISOURCE_EVENT;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static cz.nn.common.spring.web.error.GeneralExceptionCodes.COMMAND_ERROR;
import static cz.nn.common.spring.web.error.GeneralExceptionCodes.COMMAND_NOT_FOUND;
import static cz.nn.common.spring.web.error.GeneralExceptionCodes.OBJECT_DOES_NOT_EXISTS;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.NOT_FOUND;

@Service
@RequiredArgsConstructor
public class AgendaServiceImpl implements AgendaService {

    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
    private final AamZoneDao aamZoneDao;
    private final AamSessionDao aamSessionDao;
    private final AamSchedEventDao aamSchedEventDao;
    private final AamPropSetDao aamPropSetDao;
    private final AamMaintenanceDao aamMaintenanceDao;
    private final SecUsersDao secUsersDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final SipStackUsersDao sipStackUsersDao;
    private final UserManagementService userManagementService;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamTemporaryDao aamTemporaryDao;

    @Override
    public List<AgendaItemJson> getAgendaData(final LocalDate date) {

        // The window runs from 00:00 to LocalTime.MAX (23:59:59.999999999) of the given date, so
        // any event that touches the day can come back, including one that starts the day before.
        List<DbItfSchedulerCalendar> dbItfSchedulerCalendars =
                dbItfSchedulerCalendarDao.selectEvents(null, null,
                        date.atTime(LocalTime.MIN),
                        date.atTime(LocalTime.MAX), true, false,
                        null, null);

        // Keep 24-hour events only when they start at the beginning of the given day
        dbItfSchedulerCalendars =
                dbItfSchedulerCalendars.stream().filter(event -> !event.getLength().equals(1440) ||
                        event.getStarttime().equals(date.atTime(LocalTime.MIN))).toList();

        // The list starts empty, so for any other date both session partitions below are empty and
        // no session rows are added. LocalDate.now() uses the JVM's default time zone.
        List<AamSession> aamSessions = new ArrayList<>();
        // If the date is not today, there can be no currently running sessions
        if (date.equals(LocalDate.now())) {
            aamSessions = aamSessionDao.getAll();
        }
        // Sessions are split on isSched: scheduler sessions are passed along with the calendar
        // entries, and the others are turned into agenda items on their own.
        List<AamSession> schedulerSessions =
                aamSessions.stream().filter(AamSessionBase::isSched).toList();
        List<AamSession> otherSessions =
                aamSessions.stream().filter(aamSession -> !aamSession.isSched()).toList();

        List<AgendaItemJson> agendaItemJsons = new ArrayList<>();
        // Calendar-based items come first in the result, followed by items for sessions not
        // started by the scheduler.
        agendaItemJsons.addAll(AgendaUtil.getAgendaItemJsonForScheduler(dbItfSchedulerCalendars,
                schedulerSessions, this.aamZoneDao, this.aamPlaylistItemDao, this.aamTemporaryDao));
        agendaItemJsons.addAll(AgendaUtil.getAgendaItemJson(otherSessions, aamZoneDao, aamDevSinkDao,
                sipStackUsersDao, secUsersDao, userManagementService, aamTemporaryDao));

        return agendaItemJsons;
    }

    @Override
    public Integer startEvent(final int eventId) {
        // Returns the id of the new command row, to be passed to checkCommand.
        return createSchedulerMaintenance(eventId, NetspkEAamSessionCommand.PLAY);
    }

    /**
     * Returns true while the command is still pending, which is any state other than IDLE. Returns
     * false for IDLE with result type GENERAL and result OK. Any other IDLE result throws
     * COMMAND_ERROR (400) carrying the result type and id, and an unknown id throws
     * COMMAND_NOT_FOUND (500).
     */
    @Override
    public boolean checkCommand(final Integer commandId) {

        AamMaintenance aamMaintenance = aamMaintenanceDao.getById(commandId);

        if (aamMaintenance == null) {
            throw new AxisErrorException(
                    prepareAxisErrorResponse(COMMAND_NOT_FOUND,
                            INTERNAL_SERVER_ERROR.value(), commandId));
        }

        if (aamMaintenance.getState() == NetspkEAamCommandState.IDLE.getCode()) {
            if (aamMaintenance.getResultType() == AppEResultType.GENERAL.getCode() &&
                    aamMaintenance.getResultId() == AppEResult.OK.getCode()) {
                // The row is deleted as soon as its result is read, so a second check with the
                // same id ends in COMMAND_NOT_FOUND.
                aamMaintenanceDao.delete(commandId);
                return false;
            } else {
                // The error below still uses the result fields of the object loaded before the
                // delete.
                aamMaintenanceDao.delete(commandId);
                throw new AxisErrorException(
                        prepareAxisErrorResponse(COMMAND_ERROR, BAD_REQUEST.value(), commandId,
                                aamMaintenance.getResultType(), aamMaintenance.getResultId()));
            }
        }
        return true;
    }

    @Override
    public Integer stopSession(final int sessionId) {
        // The session is checked first, so no command row is written for an unknown id; that case
        // throws OBJECT_DOES_NOT_EXISTS with 404.
        if (aamSessionDao.findById(sessionId).isPresent()) {
            AamMaintenance aamMaintenance = new AamMaintenance();
            aamMaintenance.setCommand(NetspkEAamCommand.STOP_SESSION.getCode());
            aamMaintenance.setState(NetspkEAamCommandState.RUN.getCode());
            aamMaintenance.setRemove(false);
            // int1 carries the session id for STOP_SESSION, while scheduler commands put the play
            // or stop code there instead.
            aamMaintenance.setInt1(sessionId);
            // int3 records the acting user's id. It stays unset when there is no current username
            // or when the user lookup throws AxisErrorException, and the command is still created
            // in both cases.
            String currentUsername = OauthPermissionUtil.getCurrentUsername();
            if (currentUsername != null) {
                try {
                    SecUsers currentSecUser = secUsersDao.getSecUserByUsername(currentUsername);
                    aamMaintenance.setInt3(currentSecUser.getId());
                } catch (AxisErrorException ae) {
                    // user not known to aam: skip
                }
            }
            aamMaintenanceDao.create(aamMaintenance);
            // The id read back here after create is the handle the caller polls with checkCommand.
            return aamMaintenance.getId();
        }
        throw new AxisErrorException(
                prepareAxisErrorResponse(OBJECT_DOES_NOT_EXISTS, NOT_FOUND.value(),
                        "AAM_SESSION", sessionId));
    }

    @Override
    public Integer stopEvent(final int eventId) {
        return createSchedulerMaintenance(eventId, NetspkEAamSessionCommand.STOP);
    }

    /**
     * Resolves the calendar entry to its scheduler event through getSchedulerid. It writes a
     * CONTROL_SCHED_SESSION command with int1 set to the PLAY or STOP code and int2 set to the
     * scheduler event id, not the calendar entry id.
     */
    private Integer createSchedulerMaintenance(final int eventId,
                                               final NetspkEAamSessionCommand command) {
        DbItfSchedulerCalendar dbItfSchedulerCalendar = dbItfSchedulerCalendarDao.getById(eventId);
        AamSchedEvent aamSchedEvent = aamSchedEventDao.get(dbItfSchedulerCalendar.getSchedulerid());
        AamMaintenance aamMaintenance = new AamMaintenance();
        aamMaintenance.setCommand(NetspkEAamCommand.CONTROL_SCHED_SESSION.getCode());
        aamMaintenance.setState(NetspkEAamCommandState.RUN.getCode());
        aamMaintenance.setRemove(false);
        aamMaintenance.setInt1(command.getCode());
        aamMaintenance.setInt2(aamSchedEvent.getId());
        String currentUsername = OauthPermissionUtil.getCurrentUsername();
        if (currentUsername != null) {
            try {
                SecUsers currentSecUser = secUsersDao.getSecUserByUsername(currentUsername);
                aamMaintenance.setInt3(currentSecUser.getId());
            } catch (AxisErrorException ae) {
                // user not known to aam: skip
            }
        }
        aamMaintenanceDao.create(aamMaintenance);
        return aamMaintenance.getId();
    }

    @Override
    public void selectSource(final int eventId, final int sourceNumber) {
        // Uses the same lookup as the command path: calendar entry, then scheduler event, then
        // that event's object type and object id.
        DbItfSchedulerCalendar dbItfSchedulerCalendar = dbItfSchedulerCalendarDao.getById(eventId);
        AamSchedEvent aamSchedEvent = aamSchedEventDao.get(dbItfSchedulerCalendar.getSchedulerid());

        // Select source only for event of type playset (AAM_PROP_SET)
        if (aamSchedEvent.getObjecttype() == DbitfESchedulerType.AAM_PROP_SET.getCode()) {
            // The object id is read as a property-set id only once the type check above has
            // passed. The new selector is saved as given, with no range check.
            AamPropSet aamPropSet = aamPropSetDao.get(aamSchedEvent.getObjectid());
            aamPropSet.setSelector(sourceNumber);
            aamPropSetDao.save(aamPropSet);
        } else {
            throw new AxisErrorException(
                    prepareAxisErrorResponse(AXIS_AAM_NOT_MULTISOURCE_EVENT, BAD_REQUEST.value()));
        }
    }
}
