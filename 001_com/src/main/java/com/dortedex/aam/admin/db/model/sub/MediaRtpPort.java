/*
 * Holds a virtual port's RTP settings and reaches its codec profile through profileid.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of media_rtp_port: the RTP settings of a virtual port: MediaBRtpPortFlags bits, the
 * long-term glitch limit and its codec profile.
 */
@Getter
@Setter
@ToString
public class MediaRtpPort {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer virtaddr;

    /**
     * A bit set: each MediaBRtpPortFlags bit stands on its own, so several can be on at once.
     */
    protected Integer flags;

    protected Integer longtermglitch;

    protected Integer profileid;

    @Assoc(fkHere = "profileid")
    private MediaRtpProfile mediaRtpProfile;
}
