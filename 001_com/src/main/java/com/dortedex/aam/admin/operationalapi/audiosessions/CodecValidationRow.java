/*
 * Describes one allowed codec combination: a bitrate range plus lists of sample rates, sample
 * formats and channel layouts. Lombok generates the accessors, value-based equals/hashCode and
 * both constructors. transformToError renders the whole row as one readable line and is marked to
 * be ignored by JSON.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.MediaESampleFormat;
import cz.nn.netspeaker.common.gen.enums.NetspkEChannelLayout;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class CodecValidationRow {

    MediaEAudioCoding codec;
    Integer minBitrate;
    Integer maxBitrate;
    List<Integer> sampleRates;
    List<MediaESampleFormat> sampleFormats;
    List<NetspkEChannelLayout> channelLayouts;

    @JsonIgnore
    public String transformToError() {
        // Each list is joined with ", ". For example, sampleRates [44100, 48000] gives
        // "sampleRates: 44100, 48000". Null scalar fields print as "null", but all three lists
        // must be non-null.
        return "codec: " + getCodec()
                + ", minBitrate: " + getMinBitrate()
                + ", maxBitrate: " + getMaxBitrate()
                + ", sampleRates: " + getSampleRates().stream().map(rate -> ""+rate).collect(Collectors.joining(", "))
                + ", sampleFormats: " + getSampleFormats().stream().map(Object::toString).collect(Collectors.joining(", "))
                + ", channelLayouts: " + getChannelLayouts().stream().map(Object::toString).collect(Collectors.joining(", "));
    }
}
