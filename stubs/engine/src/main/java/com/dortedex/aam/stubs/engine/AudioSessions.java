// Part of the engine stand-in (see EngineStandIn): stands in for the engine's session handling, which
// starts and ends aam_session rows (with aam_session_history and aam_dev_sink_stat) when a source is
// played to a zone. The operational API's audio sessions (AudioSessionsService, TestController)
// and the agenda (AgendaServiceImpl, through Commands) read their state from these rows.
package com.dortedex.aam.stubs.engine;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sessions, as the stand-in plays them: no audio goes anywhere, only the rows change.
 * <ul>
 *   <li>A PLAYLIST source linked (aam_prop_source) to the prop of a WEB_AUDIO_SESSION zone starts
 *   playing there: once per link, owned (WEB) by the user of the source's or zone's aam_temporary
 *   row, else by nobody (UNKNOWN).</li>
 *   <li>A session of a PLAYLIST source ends when the playlist has played to its end: the sum of its
 *   files' durations times its repeat count after the session began (a repeat count of -1 plays
 *   for ever).</li>
 *   <li>A session in a WEB_AUDIO_SESSION zone ends when its link is removed (stopAudioFiles), and
 *   any session ends when its prop or source is gone.</li>
 * </ul>
 * Starting inserts the aam_session row (status STREAMING, result GENERAL OK), an
 * aam_session_history row with status BEGIN, and gives the source to the free sinks of the target
 * (the zone's sinks, those of the zones bound under it, or the sink of a sink prop). Ending deletes
 * the row, writes history END, frees the sinks and, for a scheduler's session, clears the
 * scheduler's started flag.
 */
final class AudioSessions implements EngineStandIn.Task {

    static final int OWNER_UNKNOWN = 0;

    static final int OWNER_SCHEDULER = 1;

    static final int OWNER_WEB = 6;

    private static final int SOURCE_PLAYLIST = 0x22;

    private static final int STREAMING = 0x10;

    private static final int HISTORY_BEGIN = 1;

    private static final int HISTORY_END = 2;

    private static final String LINKS_TO_PLAY = "select ps.id, ps.sourceid, ps.propid, z.id as zoneid from aam_prop_source ps"
            + " join aam_prop p on p.id = ps.propid and p.objecttype = 2"
            + " join aam_zone z on z.id = p.objectid and z.type = 3"
            + " join aam_dev_source ds on ds.id = ps.sourceid and ds.type = " + SOURCE_PLAYLIST
            + " where not exists (select 1 from aam_session s where s.sourceid = ps.sourceid and s.propid = ps.propid)"
            + " order by ps.id";

    private static final String SESSIONS_TO_END = "select s.id, 'played to the end' as reason from aam_session s"
            + " join aam_dev_source ds on ds.id = s.sourceid and ds.type = " + SOURCE_PLAYLIST
            + " join aam_playlist pl on pl.id = ds.propid"
            + " cross join lateral (select h.\"time\" from aam_session_history h where h.sourceid = s.sourceid"
            + "  and h.propid = s.propid and h.status = " + HISTORY_BEGIN + " order by h.id desc limit 1) h"
            + " where coalesce(pl.repeatcount, 1) >= 0 and h.\"time\" + greatest(coalesce(pl.repeatcount, 1), 1)"
            + "  * (select coalesce(sum(li.duration), 0) from aam_playlist_item pi join aam_library_item li on li.id = pi.fileid"
            + "  where pi.playlistid = pl.id) * interval '1 millisecond' <= localtimestamp"
            + " union select s.id, 'stopped' from aam_session s"
            + " join aam_prop p on p.id = s.propid and p.objecttype = 2"
            + " join aam_zone z on z.id = p.objectid and z.type = 3"
            + " where not s.sched and not exists (select 1 from aam_prop_source ps where ps.sourceid = s.sourceid and ps.propid = s.propid)"
            + " union select s.id, 'target or source removed' from aam_session s"
            + " where not exists (select 1 from aam_prop p where p.id = s.propid)"
            + " or not exists (select 1 from aam_dev_source ds where ds.id = s.sourceid)";

    private static final String TARGET_SINKS = "with recursive p as (select objecttype, objectid from aam_prop where id = ?),"
            + " z(id) as (select objectid from p where objecttype = 2 union select b.childid from aam_zone_bind b join z on b.zoneid = z.id)"
            + " select s.sinkid from aam_zone_sink s join z on s.zoneid = z.id"
            + " union select objectid from p where objecttype = 3";

    /**
     * Links (aam_prop_source ids) already played, so that a playlist that ended is not started
     * again while its link stays.
     */
    private final Set<Integer> played = new HashSet<>();

    @Override
    public void runOnce(Db db) throws Exception {
        for (Map<String, Object> link : db.rows(LINKS_TO_PLAY)) {
            if (!played.add(((Number) link.get("id")).intValue())) {
                continue;
            }
            int sourceId = ((Number) link.get("sourceid")).intValue();
            Number owner = (Number) db.value("select ownerid from aam_temporary where ownerid is not null"
                    + " and ((objecttype in (1, 3) and objectid = ?) or (objecttype = 0 and objectid = ?)) order by id desc limit 1",
                    sourceId, link.get("zoneid"));
            int sessionId = start(db, sourceId, ((Number) link.get("propid")).intValue(),
                    owner == null ? OWNER_UNKNOWN : OWNER_WEB, owner == null ? null : owner.intValue(), false);
            db.commit();
            EngineStandIn.log("session %d: source %d plays in zone %s", sessionId, sourceId, link.get("zoneid"));
        }
        for (Map<String, Object> session : db.rows(SESSIONS_TO_END)) {
            int sessionId = ((Number) session.get("id")).intValue();
            if (stop(db, sessionId)) {
                EngineStandIn.log("session %d ended: %s", sessionId, session.get("reason"));
            }
            db.commit();
        }
    }

    /**
     * Starts the source on the prop and returns the new session's id.
     */
    int start(Db db, int sourceId, int propId, int ownerType, Integer ownerId, boolean sched) throws Exception {
        Object nodeId = db.value("select id from db_itf_active_instances order by lastactivity desc nulls last limit 1");
        int sessionId = db.change("aam_session", Db.INSERT, "insert into aam_session as s (nodeid, sourceid, propid, ownertype,"
                + " ownerid, status, result_type, result_id, sched, share) values (?, ?, ?, ?, ?, ?, 0, 0, ?, false)"
                + " returning s.id, row_to_json(s)::text as j", nodeId, sourceId, propId, ownerType, ownerId, STREAMING, sched).getFirst();
        history(db, nodeId, sourceId, propId, ownerType, ownerId, HISTORY_BEGIN);
        List<Integer> sinks = db.rows(TARGET_SINKS, propId).stream().map(row -> ((Number) row.get("sinkid")).intValue()).toList();
        db.change("aam_dev_sink_stat", Db.UPDATE, "update aam_dev_sink_stat st set sourceid = ? where st.sinkid = any(?)"
                + " and st.sourceid is null returning st.id, row_to_json(st)::text as j", sourceId, db.intArray(sinks));
        db.change("aam_dev_sink_stat", Db.INSERT, "insert into aam_dev_sink_stat as st (sinkid, sourceid) select x, ? from unnest(?::int4[]) x"
                + " where not exists (select 1 from aam_dev_sink_stat o where o.sinkid = x) returning st.id, row_to_json(st)::text as j",
                sourceId, db.intArray(sinks));
        return sessionId;
    }

    /**
     * Ends the session; false when there is no such session.
     */
    boolean stop(Db db, int sessionId) throws Exception {
        List<Map<String, Object>> deleted = db.changedRows("aam_session", Db.DELETE, "delete from aam_session s where s.id = ?"
                + " returning s.id, s.nodeid, s.sourceid, s.propid, s.ownertype, s.ownerid, s.sched, row_to_json(s)::text as j", sessionId);
        if (deleted.isEmpty()) {
            return false;
        }
        Map<String, Object> session = deleted.getFirst();
        Object sourceId = session.get("sourceid");
        history(db, session.get("nodeid"), sourceId, session.get("propid"), session.get("ownertype"), session.get("ownerid"), HISTORY_END);
        db.change("aam_dev_sink_stat", Db.UPDATE, "update aam_dev_sink_stat st set sourceid = null where st.sourceid = ?"
                + " and not exists (select 1 from aam_session o where o.sourceid = ?) returning st.id, row_to_json(st)::text as j",
                sourceId, sourceId);
        if (Boolean.TRUE.equals(session.get("sched")) && session.get("ownerid") != null
                && ((Number) session.get("ownertype")).intValue() == OWNER_SCHEDULER) {
            schedulerStarted(db, ((Number) session.get("ownerid")).intValue(), false);
        }
        return true;
    }

    /**
     * Sets the scheduler's started flag when it changes.
     */
    void schedulerStarted(Db db, int schedulerId, boolean started) throws Exception {
        db.change("db_itf_schedulers", Db.UPDATE, "update db_itf_schedulers d set started = ? where d.id = ?"
                + " and d.started is distinct from ? returning d.id, row_to_json(d)::text as j", started, schedulerId, started);
    }

    private static void history(Db db, Object nodeId, Object sourceId, Object propId, Object ownerType, Object ownerId, int status)
            throws Exception {
        db.change("aam_session_history", Db.INSERT, "insert into aam_session_history as h (nodeid, sourceid, sourcetype, sourcename,"
                + " propid, ownertype, ownerid, status, result_type, result_id, \"time\", pliid)"
                + " select ?::int, ?::int, ds.type, ds.name, ?::int, ?::int, ?::int, ?::int, 0, 0, localtimestamp,"
                + " (select pi.id from aam_playlist_item pi where ds.type = " + SOURCE_PLAYLIST + " and pi.playlistid = ds.propid"
                + "  order by pi.sequence, pi.id limit 1)"
                + " from (select 1) one left join aam_dev_source ds on ds.id = ?"
                + " returning h.id, row_to_json(h)::text as j", nodeId, sourceId, propId, ownerType, ownerId, status, sourceId);
    }
}
