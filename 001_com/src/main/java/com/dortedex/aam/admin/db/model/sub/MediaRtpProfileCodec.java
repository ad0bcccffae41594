/*
 * Plain holder of one codec entry of a profile, tied to it by profileid. The codec is a raw code,
 * and the payload type, clock rate, channel count and packet time are plain Integers.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of media_rtp_profile_codec: a codec (an SdpERtpCodec code) of a profile with its payload
 * type, clock rate, channels, packet time and priority (higher first).
 */
@Getter
@Setter
@ToString
public class MediaRtpProfileCodec {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer profileid;

    protected Integer codec;

    protected Integer payloadtype;

    protected Integer priority;

    protected Integer clockrate;

    protected Integer channels;

    protected Integer packettime;
}
