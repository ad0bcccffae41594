/*
 * Contract for storing and finding RTP source rows, by id, by port or all at once; destination
 * lookups return the same AamRtpSource type.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamRtpSource;

import java.util.List;

/**
 * RTP sources and the RTP destinations built on them.
 */
public interface AamRtpSourceDao {
    AamRtpSource saveAamRtpSource(AamRtpSource aamRtpSource);

    void deleteAamRtpSource(int id);

    AamRtpSource getAamRtpSource(Integer id);

    List<AamRtpSource> getAamRtpDestinations();

    AamRtpSource getAamRtpDestination(int id);

    List<AamRtpSource> getAll();

    List<AamRtpSource> getByPort(int port);
}
