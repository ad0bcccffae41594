/*
 * Stores SRTP crypto suite rows through one unaliased Relation over the shared DSConf; store
 * passes the row to Relation.save, which is the only operation offered, with no read or delete.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaRtpCrypto;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class MediaRtpCryptoDAOImpl implements MediaRtpCryptoDAO {

    private final DSConf dsConf;

    private final Relation<MediaRtpCrypto> relation = new Relation<>(MediaRtpCrypto.class).withNonInsertableNulls();

    public MediaRtpCryptoDAOImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void store(MediaRtpCrypto mediaRtpCrypto) {
        relation.save(dsConf, mediaRtpCrypto);
    }
}
