/*
 * Contract for the payload-type rows of an RTP source: save one, load one by id or all for a
 * source id, and delete one or all of a source's rows.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;

import java.util.List;

/**
 * RTP payload types accepted by an RTP source.
 */
public interface AamRtpSourcePtDao {
    void saveAamRtpSourcePt(AamRtpSourcePt aamRtpSourcePt);

    /**
     * Throws NoRecordException when no payload type has this id.
     */
    AamRtpSourcePt loadAamRtpSourcePt(Integer id);

    List<AamRtpSourcePt> loadAamRtpSourcePts(Integer rtpSourceId);

    void deleteAamRtpSourcePt(Integer id);

    void deleteAllByRtpSourceId(Integer rtpSourceId);
}
