/*
 * Deletes all codec rows of one RTP profile, after first clearing the Opus settings rows tied to
 * those codecs in a separate statement.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpProfileCodec;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MediaRtpProfileCodecDaoImpl implements MediaRtpProfileCodecDao {

    private final DSConf dsConf;

    private final Relation<MediaRtpProfileCodec> relation = new Relation<>(MediaRtpProfileCodec.class);

    public MediaRtpProfileCodecDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void deleteByProfile(Integer profileId) {
        // An Opus settings row shares its id with its codec, so it goes first.
        RsCommand.execute(dsConf, "delete from media_rtp_profile_codec_opus where id in " +
                "(select id from media_rtp_profile_codec where profileid = :profileid)", Map.of("profileid", profileId));
        // Runs after the Opus delete, because that delete's subquery finds the Opus rows through
        // these codec rows; once the codecs were gone it would match nothing.
        relation.deleteManyByFields(dsConf, Map.of("profileid", profileId));
    }
}
