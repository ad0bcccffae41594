/*
 * Turns live session rows and session history rows into SessionJson for listing and for lookup by
 * id. Both kinds share AamSessionCommon, so one toJson mapper serves all four methods. It copies
 * the ids, the source name when a device source is attached, the time for histories, and a status
 * that setStatus derives from the row's class, source status and result code.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.ErrorJson;
import com.dortedex.aam.admin.api.json.SessionJson;
import com.dortedex.aam.admin.db.model.base.AamSessionHistory;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.AamSessionCommon;
import com.dortedex.aam.admin.enums.AamGeneralResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatus;
import com.dortedex.aam.admin.enums.StreamStatus;
import com.dortedex.aam.admin.orm.dao.AamSessionDao;
import com.dortedex.aam.admin.orm.dao.AamSessionHistoryDao;
import com.dortedex.aam.admin.util.AamResultStatusUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class StreamStatusServiceImpl implements StreamStatusService {

    /**
     * Only the source statuses DISABLED and READY can turn a session into ERROR, and only when the
     * result code does not resolve to OK.
     */
    public static final List<NetspkEAamSourceStatus> POSSIBLE_ERROR_STATUS_LIST = List.of(NetspkEAamSourceStatus.DISABLED,
            NetspkEAamSourceStatus.READY);

    private final AamSessionDao aamSessionDao;
    private final AamSessionHistoryDao aamSessionHistoryDao;

    public StreamStatusServiceImpl(AamSessionDao aamSessionDao, AamSessionHistoryDao aamSessionHistoryDao) {
        this.aamSessionDao = aamSessionDao;
        this.aamSessionHistoryDao = aamSessionHistoryDao;
    }

    @Override
    public List<SessionJson> getStreams() {
        return aamSessionDao.getAll().stream()
                .map(this::toJson)
                .toList();
    }

    @Override
    public SessionJson getStream(int id) {
        // The DAO result goes straight to toJson, which dereferences it, so the DAO must return a
        // row for the id.
        AamSession aamSession = aamSessionDao.get(id);
        return toJson(aamSession);
    }

    @Override
    public List<SessionJson> getHistories() {
        return aamSessionHistoryDao.getAll().stream()
                .map(this::toJson)
                .toList();
    }

    @Override
    public SessionJson getHistory(int id) {
        AamSessionHistory aamSessionHistory = aamSessionHistoryDao.get(id);
        return toJson(aamSessionHistory);
    }

    private SessionJson toJson(AamSessionCommon aamSessionCommon) {
        SessionJson sessionJson = new SessionJson();
        sessionJson.setId(aamSessionCommon.getId());
        sessionJson.setSourceId(aamSessionCommon.getSourceid());
        setStatus(sessionJson, aamSessionCommon);

        // This is an instance pattern match, unlike the exact-class test in setStatus, so
        // subclasses of AamSessionHistory also get their time.
        if (aamSessionCommon instanceof AamSessionHistory aamSessionHistory) {
            sessionJson.setTime(aamSessionHistory.getTime());
        }

        if (aamSessionCommon.getAamDevSource() != null) {
            sessionJson.setSourceName(aamSessionCommon.getAamDevSource().getName());
        }

        return sessionJson;
    }

    /**
     * Starts from PLAYING for an AamSession and PLAYED_OK for an AamSessionHistory, matched by
     * exact class, so a subclass of either gets no base status. The source status then overrides
     * it: DISABLED or READY with a non-OK result gives ERROR plus error details built from the
     * result type and id, and INACTIVE gives INACTIVE_NO_DATA. For example, a history row with
     * status READY and an OK result stays PLAYED_OK.
     */
    private void setStatus(SessionJson sessionJson, AamSessionCommon aamSessionCommon) {
        StreamStatus result = null;

        // status playing or played based on class
        if (aamSessionCommon.getClass().equals(AamSession.class)) {
            result = StreamStatus.PLAYING;
        } else if (aamSessionCommon.getClass().equals(AamSessionHistory.class)) {
            result = StreamStatus.PLAYED_OK;
        }

        AamResultStatus resultStatus = AamResultStatusUtil.getResultStatus(aamSessionCommon.getResultType(), aamSessionCommon.getResultId());
        // check for error status
        if (POSSIBLE_ERROR_STATUS_LIST.contains(aamSessionCommon.getStatusEnum()) && resultStatus != AamGeneralResultStatus.OK) {
            result = StreamStatus.ERROR;
            sessionJson.setErrorData(new ErrorJson(resultStatus, aamSessionCommon.getResultType(), aamSessionCommon.getResultId()));
        } else if (aamSessionCommon.getStatusEnum().equals(NetspkEAamSourceStatus.INACTIVE)) {
            result = StreamStatus.INACTIVE_NO_DATA;
        }
        sessionJson.setStatus(result);
    }

}
