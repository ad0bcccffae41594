/*
 * Holds a codec profile's name and quality, with its codecs loaded from the rows whose profileid
 * holds this id.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of media_rtp_profile: a named set of codecs.
 */
@Getter
@Setter
@ToString
public class MediaRtpProfile {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String name;

    protected Integer quality;

    @Assoc(fkThere = "profileid")
    private List<MediaRtpProfileCodec> mediaRtpProfileCodecs;
}
