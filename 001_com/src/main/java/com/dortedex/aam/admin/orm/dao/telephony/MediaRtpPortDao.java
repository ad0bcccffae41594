package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpPort;

/**
 * RTP media settings of a SIP server (virtual address) with their profile and codecs.
 */
public interface MediaRtpPortDao {
    /**
     * The port of the virtual address with its profile and the profile's codecs, highest priority
     * first. Throws NoRecordException when the virtual address has no port.
     */
    MediaRtpPort getMediaRtpPort(int virtaddr);

    /**
     * Saves the profile (when set) and its codecs, then the port pointing at the profile.
     */
    void saveRtpPort(MediaRtpPort mediaRtpPort);
}
