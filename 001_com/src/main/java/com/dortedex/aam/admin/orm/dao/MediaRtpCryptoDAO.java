package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaRtpCrypto;

/**
 * SRTP crypto suites offered on a virtual address.
 */
public interface MediaRtpCryptoDAO {
    /**
     * Inserts or updates the suite row.
     */
    void store(MediaRtpCrypto mediaRtpCrypto);
}
