/*
 * Saves and lists MediaRtpProfileCodecOpus records through one Relation on the injected DSConf.
 * Neither method adds filtering or ordering of its own.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpProfileCodecOpus;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MediaRtpProfileCodecOpusDaoImpl implements MediaRtpProfileCodecOpusDao {
    private final DSConf dsConf;

    public MediaRtpProfileCodecOpusDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    private final Relation<MediaRtpProfileCodecOpus> relation = new Relation<>(MediaRtpProfileCodecOpus.class);

    @Override
    public void save(MediaRtpProfileCodecOpus mediaRtpProfileCodecOpus) {
        relation.save(dsConf, mediaRtpProfileCodecOpus);
    }

    @Override
    public List<MediaRtpProfileCodecOpus> getAll() {
        // No condition or ORDER BY is supplied here, so every stored record comes back in whatever
        // order the mapper returns it.
        return relation.loadManyAll(dsConf);
    }
}
