/*
 * Stores the audio properties of one payload type as raw codes and pairs each coded column with
 * enum accessors. Each getter builds a new EnumConverterBase and converts the stored code; each
 * setter writes the enum's code, or null. Bitrate and sample rate stay plain numbers with no enum
 * view.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.MediaESampleFormat;
import cz.nn.netspeaker.common.gen.enums.NetspkEChannelLayout;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_rtp_source_pt: an RTP payload type that an RTP source accepts, with its audio
 * properties.
 */
@Getter
@Setter
@ToString
public class AamRtpSourcePt {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Points at the aam_rtp_source row; AamRtpSource loads its payload types through this column.
     */
    protected Integer sourceid;

    protected Integer payloadtype;

    protected Integer audiopropCodec;

    protected Integer audiopropBitrate;

    protected Integer audiopropSamplerate;

    protected Integer audiopropSampleformat;

    protected Integer audiopropChannellayout;

    /**
     * Reads audiopropCodec through a new converter on each call; nothing is cached, so a changed
     * column shows at once.
     */
    public MediaEAudioCoding getAudiopropCodecEnum() {
        return new EnumConverterBase<>(MediaEAudioCoding.class).convertToEntityAttribute(audiopropCodec);
    }

    /**
     * Null clears the column; any MediaEAudioCoding value stores its code, so
     * getAudiopropCodecEnum returns the same value.
     */
    public void setAudiopropCodecEnum(MediaEAudioCoding codec) {
        audiopropCodec = codec == null ? null : codec.getCode();
    }

    public MediaESampleFormat getAudiopropSampleformatEnum() {
        return new EnumConverterBase<>(MediaESampleFormat.class).convertToEntityAttribute(audiopropSampleformat);
    }

    public void setAudiopropSampleformatEnum(MediaESampleFormat sampleFormat) {
        audiopropSampleformat = sampleFormat == null ? null : sampleFormat.getCode();
    }

    public NetspkEChannelLayout getAudiopropChannellayoutEnum() {
        return new EnumConverterBase<>(NetspkEChannelLayout.class).convertToEntityAttribute(audiopropChannellayout);
    }

    public void setAudiopropChannellayoutEnum(NetspkEChannelLayout channelLayout) {
        audiopropChannellayout = channelLayout == null ? null : channelLayout.getCode();
    }
}
