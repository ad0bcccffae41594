package com.dortedex.aam.admin.orm.dao.telephony;

/**
 * Codecs of RTP profiles.
 */
public interface MediaRtpProfileCodecDao {
    /**
     * Deletes every codec of the profile, with the Opus settings of those codecs.
     */
    void deleteByProfile(Integer profileId);
}
