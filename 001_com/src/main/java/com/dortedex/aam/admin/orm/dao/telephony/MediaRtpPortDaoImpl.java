/*
 * Reads and writes the RTP port of a virtual address together with its profile and that profile's
 * codecs. Reads use one deep relation that maps port, profile and codecs from a single joined
 * query. Writes use one flat relation per table, called in the order profile, codecs, then port,
 * so each child row carries its parent's id when it is stored.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpPort;
import com.dortedex.aam.admin.db.model.sub.MediaRtpProfile;
import com.dortedex.aam.admin.db.model.sub.MediaRtpProfileCodec;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MediaRtpPortDaoImpl implements MediaRtpPortDao {

    private final DSConf dsConf;

    private final Relation<MediaRtpPort> relation = new Relation<>(MediaRtpPort.class).withNonInsertableNulls();

    /**
     * The aliases mrp, mrpf and mrpc must match those in the SQL of getMediaRtpPort, and the join
     * nesting mirrors its left joins: one profile per port, many codecs per profile.
     */
    private final Relation<MediaRtpPort> relationDeep = new Relation<>(MediaRtpPort.class).withAlias("mrp")
            .withJoins(new ToOnePrim<>(MediaRtpProfile.class).withAlias("mrpf")
                    .withJoins(new ToMany<>(MediaRtpProfileCodec.class).withAlias("mrpc")));

    private final Relation<MediaRtpProfile> relationProfile = new Relation<>(MediaRtpProfile.class).withNonInsertableNulls();

    private final Relation<MediaRtpProfileCodec> relationCodec = new Relation<>(MediaRtpProfileCodec.class).withNonInsertableNulls();

    public MediaRtpPortDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public MediaRtpPort getMediaRtpPort(int virtaddr) {
        // The left joins keep a port that has no profile or no codecs; codecs come highest
        // priority first, and equal priorities fall back to ascending id.
        return relationDeep.selectOne(dsConf,
                "left join media_rtp_profile mrpf on mrpf.id = mrp.profileid " +
                        "left join media_rtp_profile_codec mrpc on mrpc.profileid = mrpf.id " +
                        "where mrp.virtaddr = :virtaddr order by mrpc.priority desc, mrpc.id",
                Map.of("virtaddr", virtaddr));
    }

    @Override
    public void saveRtpPort(MediaRtpPort mediaRtpPort) {
        MediaRtpProfile profile = mediaRtpPort.getMediaRtpProfile();
        if (profile != null) {
            // The profile goes first, so a new one has its id for the codecs and the port.
            relationProfile.save(dsConf, profile);
            if (profile.getMediaRtpProfileCodecs() != null) {
                for (MediaRtpProfileCodec codec : profile.getMediaRtpProfileCodecs()) {
                    // Every codec is pointed at the profile's id on each save, so the codecs of a
                    // profile that was just inserted refer to it.
                    codec.setProfileid(profile.getId());
                    relationCodec.save(dsConf, codec);
                }
            }
            mediaRtpPort.setProfileid(profile.getId());
        }
        relation.save(dsConf, mediaRtpPort);
    }
}
