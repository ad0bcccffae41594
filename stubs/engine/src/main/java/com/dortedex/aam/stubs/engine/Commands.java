// Part of the engine stand-in (see EngineStandIn): stands in for the engine's command processor,
// which carries out the aam_maintenance rows that the server waits for: port statistics
// (NetIpPortStatServiceImpl, DbWaitUtil.waitForNetstat) and the agenda's session commands
// (AgendaServiceImpl, AgendaController.waitForCommand).
package com.dortedex.aam.stubs.engine;

import java.util.List;
import java.util.Map;

/**
 * Answers aam_maintenance rows in state RUN (1) with these commands:
 * <ul>
 *   <li>UPDATE_IP_PORT_STAT (12): refreshes net_ip_port_stat (see {@link PortStats}).</li>
 *   <li>CONTROL_SCHED_SESSION (14): int1 PLAY (1) or STOP (0), int2 the aam_sched_event. The event's
 *   object is a prop source (0xF0001) or a prop set (0xF0002, whose selector, 1-based over its
 *   sources by sequence, picks the source). PLAY ends the scheduler's sessions of its other sources
 *   on the prop, so that the event plays one source at a time, starts the selected source there as
 *   the scheduler's session (unless it plays there already) and sets the scheduler started; STOP
 *   ends the scheduler's sessions of those sources on that prop and clears started.</li>
 *   <li>STOP_SESSION (19): int1 the aam_session to end.</li>
 * </ul>
 * The answer is the result GENERAL (0) with OK (0), NOT_FOUND (1) when the event, its object, the
 * selected source or the session does not exist, or NOT_SUPPORTED (6) for other objects and session
 * commands; the row then goes back to IDLE (0), or is deleted when its remove flag is set. Other
 * commands (devices, accessories, screening) are left alone: no job waits for them here.
 */
final class Commands implements EngineStandIn.Task {

    private static final int RUN = 1;

    private static final int UPDATE_IP_PORT_STAT = 12;

    private static final int CONTROL_SCHED_SESSION = 14;

    private static final int STOP_SESSION = 19;

    static final int OK = 0;

    static final int NOT_FOUND = 1;

    static final int NOT_SUPPORTED = 6;

    private static final int SESSION_STOP = 0;

    private static final int SESSION_PLAY = 1;

    private static final int AAM_PROP_SOURCE = 0xF0001;

    private static final int AAM_PROP_SET = 0xF0002;

    private final AudioSessions sessions;

    private final PortStats portStats = new PortStats();

    Commands(AudioSessions sessions) {
        this.sessions = sessions;
    }

    @Override
    public void runOnce(Db db) throws Exception {
        for (Map<String, Object> command : db.rows("select id, command, int1, int2, remove from aam_maintenance"
                + " where state = ? and command in (?, ?, ?) order by id", RUN, UPDATE_IP_PORT_STAT, CONTROL_SCHED_SESSION, STOP_SESSION)) {
            int code = ((Number) command.get("command")).intValue();
            Integer int1 = Db.integer(command.get("int1"));
            Integer int2 = Db.integer(command.get("int2"));
            int result = switch (code) {
                case UPDATE_IP_PORT_STAT -> portStats.refresh(db);
                case CONTROL_SCHED_SESSION -> schedulerSession(db, int1, int2);
                default -> int1 != null && sessions.stop(db, int1) ? OK : NOT_FOUND;
            };
            if (Boolean.TRUE.equals(command.get("remove"))) {
                db.change("aam_maintenance", Db.DELETE, "delete from aam_maintenance m where m.id = ?"
                        + " returning m.id, row_to_json(m)::text as j", command.get("id"));
            } else {
                db.change("aam_maintenance", Db.UPDATE, "update aam_maintenance m set state = 0, result_type = 0, result_id = ?"
                        + " where m.id = ? returning m.id, row_to_json(m)::text as j", result, command.get("id"));
            }
            db.commit();
            EngineStandIn.log("command %s (%d, int1 %s, int2 %s): result %d", command.get("id"), code, int1, int2, result);
        }
    }

    private int schedulerSession(Db db, Integer sessionCommand, Integer eventId) throws Exception {
        Map<String, Object> event = eventId == null ? null : db.row("select objecttype, objectid from aam_sched_event where id = ?", eventId);
        if (event == null || event.get("objecttype") == null || event.get("objectid") == null) {
            return NOT_FOUND;
        }
        if (sessionCommand == null || (sessionCommand != SESSION_PLAY && sessionCommand != SESSION_STOP)) {
            return NOT_SUPPORTED;
        }
        int objectType = ((Number) event.get("objecttype")).intValue();
        Object objectId = event.get("objectid");
        Integer propId;
        List<Integer> sources;
        Integer selected;
        if (objectType == AAM_PROP_SOURCE) {
            Map<String, Object> link = db.row("select sourceid, propid from aam_prop_source where id = ?", objectId);
            if (link == null || link.get("sourceid") == null) {
                return NOT_FOUND;
            }
            propId = Db.integer(link.get("propid"));
            sources = List.of(Db.integer(link.get("sourceid")));
            selected = sources.getFirst();
        } else if (objectType == AAM_PROP_SET) {
            Map<String, Object> set = db.row("select propid, selector from aam_prop_set where id = ?", objectId);
            if (set == null) {
                return NOT_FOUND;
            }
            propId = Db.integer(set.get("propid"));
            sources = db.rows("select ps.sourceid from aam_prop_set_source pss join aam_prop_source ps on ps.id = pss.propsourceid"
                    + " where pss.propsetid = ? order by pss.sequence, pss.id", objectId)
                    .stream().map(row -> Db.integer(row.get("sourceid"))).toList();
            Integer selector = Db.integer(set.get("selector"));
            selected = selector != null && selector > 0 && selector <= sources.size() ? sources.get(selector - 1) : null;
        } else {
            return NOT_SUPPORTED;
        }
        if (sessionCommand == SESSION_STOP) {
            stopSessions(db, propId, sources, null);
            sessions.schedulerStarted(db, eventId, false);
            return OK;
        }
        if (selected == null || propId == null) {
            return NOT_FOUND;
        }
        stopSessions(db, propId, sources, selected);
        if (db.value("select id from aam_session where sourceid = ? and propid = ?", selected, propId) == null) {
            sessions.start(db, selected, propId, AudioSessions.OWNER_SCHEDULER, eventId, true);
        }
        sessions.schedulerStarted(db, eventId, true);
        return OK;
    }

    /**
     * Ends the scheduler's sessions of the sources on the prop, but for the source to keep.
     */
    private void stopSessions(Db db, Integer propId, List<Integer> sources, Integer keep) throws Exception {
        for (Map<String, Object> session : db.rows("select id from aam_session where sched and propid = ? and sourceid = any(?)"
                + " and sourceid is distinct from ? order by id", propId, db.intArray(sources), keep)) {
            sessions.stop(db, ((Number) session.get("id")).intValue());
        }
    }
}
