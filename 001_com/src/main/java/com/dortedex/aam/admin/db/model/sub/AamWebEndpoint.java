/*
 * Entity subclass for a web endpoint that adds a linked source record and enum views of three
 * stored audio property codes: codec, sample format and channel layout. Each getter returns null
 * for a null code and otherwise decodes the code through a generic enum converter built on that
 * call. Each setter stores the enum's code, or null when given null, so the columns can be cleared
 * from the enum side.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamWebEndpointBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.MediaESampleFormat;
import cz.nn.netspeaker.common.gen.enums.NetspkEChannelLayout;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamWebEndpoint extends AamWebEndpointBase {

    /**
     * Linked source record, associated on the propid=id pairing given in the annotation. Lombok
     * generates its accessors and adds it to toString after the superclass output.
     */
    @Assoc(fkThere = "propid=id")
    AamDevSource aamDevSource;

    public MediaEAudioCoding getAudiopropCodecEnum() {
        // The null check comes before the converter is built, so an unset codec yields null
        // without calling the converter at all.
        if (this.audiopropCodec == null) {
            return null;
        }
        EnumConverterBase<MediaEAudioCoding> enumConverterBase = new EnumConverterBase<>(MediaEAudioCoding.class);
        return enumConverterBase.convertToEntityAttribute(this.audiopropCodec);
    }

    /**
     * A null argument clears the stored code instead of failing. The sample format and channel
     * layout setters below follow the same pattern.
     */
    public void setAudiopropCodecEnum(MediaEAudioCoding audiopropCodecEnum) {
        if (audiopropCodecEnum == null) {
            this.audiopropCodec = null;
        } else {
            this.audiopropCodec = audiopropCodecEnum.getCode();
        }
    }

    public MediaESampleFormat getAudiopropSampleformatEnum() {
        if (this.audiopropSampleformat == null) {
            return null;
        }
        EnumConverterBase<MediaESampleFormat> enumConverterBase = new EnumConverterBase<>(MediaESampleFormat.class);
        return enumConverterBase.convertToEntityAttribute(this.audiopropSampleformat);
    }

    public void setAudiopropSampleformatEnum(MediaESampleFormat audiopropSampleformatEnum) {
        if (audiopropSampleformatEnum == null) {
            this.audiopropSampleformat = null;
        } else {
            this.audiopropSampleformat = audiopropSampleformatEnum.getCode();
        }
    }

    public NetspkEChannelLayout getAudiopropChannellayoutEnum() {
        if (this.audiopropChannellayout == null) {
            return null;
        }
        EnumConverterBase<NetspkEChannelLayout> enumConverterBase = new EnumConverterBase<>(NetspkEChannelLayout.class);
        return enumConverterBase.convertToEntityAttribute(this.audiopropChannellayout);
    }

    public void setAudiopropChannellayoutEnum(NetspkEChannelLayout audiopropChannellayoutEnum) {
        if (audiopropChannellayoutEnum == null) {
            this.audiopropChannellayout = null;
        } else {
            this.audiopropChannellayout = audiopropChannellayoutEnum.getCode();
        }
    }
}
