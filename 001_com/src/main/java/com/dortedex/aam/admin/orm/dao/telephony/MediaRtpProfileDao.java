package com.dortedex.aam.admin.orm.dao.telephony;

/**
 * RTP profiles (a named codec list) of RTP ports.
 */
public interface MediaRtpProfileDao {
    /**
     * Deletes the profile together with its codecs (and their Opus settings) and the RTP ports
     * that use it.
     */
    void delete(Integer id);
}
