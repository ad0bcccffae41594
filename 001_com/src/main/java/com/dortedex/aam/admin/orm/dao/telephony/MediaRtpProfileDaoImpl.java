/*
 * Deletes an RTP profile together with everything that refers to it. Its own relations handle the
 * ports and the profile row, and the codec DAO handles the codecs and their Opus settings.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpPort;
import com.dortedex.aam.admin.db.model.sub.MediaRtpProfile;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MediaRtpProfileDaoImpl implements MediaRtpProfileDao {

    private final DSConf dsConf;
    private final MediaRtpProfileCodecDao mediaRtpProfileCodecDao;

    private final Relation<MediaRtpProfile> relation = new Relation<>(MediaRtpProfile.class);
    private final Relation<MediaRtpPort> relationPort = new Relation<>(MediaRtpPort.class);

    public MediaRtpProfileDaoImpl(DSConf dsConf, MediaRtpProfileCodecDao mediaRtpProfileCodecDao) {
        this.dsConf = dsConf;
        this.mediaRtpProfileCodecDao = mediaRtpProfileCodecDao;
    }

    @Override
    public void delete(Integer id) {
        // Rows that refer to the profile go first: the ports using it and its codecs.
        relationPort.deleteManyByFields(dsConf, Map.of("profileid", id));
        mediaRtpProfileCodecDao.deleteByProfile(id);
        // The profile row goes last, after the ports and codecs that point at it through profileid
        // have been removed.
        relation.deleteOneById(dsConf, id);
    }
}
