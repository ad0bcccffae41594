/*
 * Read-only lookup of stream sessions, both live and historical, each returned as SessionJson,
 * either as a list or by id.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SessionJson;

import java.util.List;

public interface StreamStatusService {
    List<SessionJson> getStreams();

    SessionJson getStream(int streamId);

    List<SessionJson> getHistories();

    SessionJson getHistory(int historyId);
}
