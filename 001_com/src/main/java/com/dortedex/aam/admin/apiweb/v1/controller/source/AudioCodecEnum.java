/*
 * Maps each supported codec setting to its coding, channel layout, sample rate and, where one
 * exists, its static RTP payload type. fromData finds a setting from the three stored values by a
 * linear scan over values(). isDynamicPayload tells a caller when it must pick a payload type
 * itself. Each coding, layout and rate triple occurs only once among the constants, so the first
 * match in the scan is also the only one.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.source;

import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.NetspkEChannelLayout;

import java.util.Objects;

/**
 * Codec setting of an RTP payload type: coding, channel layout and sample rate [Hz], stored in
 * that form on the payload type row. Codecs with a static RTP payload type (RFC 3551: PCMU 0,
 * PCMA 8, G722 9, L16 44.1 kHz stereo 10 and mono 11, MPEG audio 14) carry it; the others take a
 * dynamic payload type chosen by the caller.
 */
public enum AudioCodecEnum {
    PCMU_MONO_8(MediaEAudioCoding.G711_ULAW, NetspkEChannelLayout.MONO, 8000, 0),
    PCMA_MONO_8(MediaEAudioCoding.G711_ALAW, NetspkEChannelLayout.MONO, 8000, 8),
    G722_MONO_16(MediaEAudioCoding.G722, NetspkEChannelLayout.MONO, 16000, 9),
    L16_STEREO_44_1(MediaEAudioCoding.PCM, NetspkEChannelLayout.STEREO, 44100, 10),
    L16_MONO_44_1(MediaEAudioCoding.PCM, NetspkEChannelLayout.MONO, 44100, 11),
    /**
     * The L16 settings other than 44.1 kHz have no static payload type, so null here makes
     * isDynamicPayload return true for them.
     */
    L16_STEREO_48(MediaEAudioCoding.PCM, NetspkEChannelLayout.STEREO, 48000, null),
    L16_MONO_48(MediaEAudioCoding.PCM, NetspkEChannelLayout.MONO, 48000, null),
    L16_STEREO_32(MediaEAudioCoding.PCM, NetspkEChannelLayout.STEREO, 32000, null),
    L16_MONO_32(MediaEAudioCoding.PCM, NetspkEChannelLayout.MONO, 32000, null),
    L16_STEREO_16(MediaEAudioCoding.PCM, NetspkEChannelLayout.STEREO, 16000, null),
    L16_MONO_16(MediaEAudioCoding.PCM, NetspkEChannelLayout.MONO, 16000, null),
    MP2_STEREO_48(MediaEAudioCoding.MP2, NetspkEChannelLayout.STEREO, 48000, 14),
    /**
     * Opus has no static payload type in either layout.
     */
    OPUS_STEREO_48(MediaEAudioCoding.OPUS, NetspkEChannelLayout.STEREO, 48000, null),
    OPUS_MONO_48(MediaEAudioCoding.OPUS, NetspkEChannelLayout.MONO, 48000, null);

    private final MediaEAudioCoding mediaEAudioCoding;
    private final NetspkEChannelLayout netspkEChannelLayout;
    /**
     * Primitive int. fromData compares it with a boxed Integer through Objects.equals, which boxes
     * it, so a null sampleRate argument never matches.
     */
    private final int sampleRate;
    /**
     * Boxed so that null can stand for a dynamic payload type. Null is used instead of 0 because 0
     * is a real static value, the one for PCMU_MONO_8.
     */
    private final Integer payloadType;

    AudioCodecEnum(MediaEAudioCoding mediaEAudioCoding, NetspkEChannelLayout netspkEChannelLayout, int sampleRate, Integer payloadType) {
        this.mediaEAudioCoding = mediaEAudioCoding;
        this.netspkEChannelLayout = netspkEChannelLayout;
        this.sampleRate = sampleRate;
        this.payloadType = payloadType;
    }

    public MediaEAudioCoding getMediaEAudioCoding() {
        return mediaEAudioCoding;
    }

    public NetspkEChannelLayout getNetspkEChannelLayout() {
        return netspkEChannelLayout;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * The static RTP payload type, or null for a codec with a dynamic one.
     */
    public Integer getPayloadType() {
        return payloadType;
    }

    public boolean isDynamicPayload() {
        // Null is the only mark of a dynamic payload type: L16_STEREO_48 returns true and
        // PCMA_MONO_8 returns false.
        return payloadType == null;
    }

    /**
     * The setting with this coding, channel layout and sample rate.
     *
     * @throws IllegalArgumentException when no setting matches, e.g. for a null value
     */
    public static AudioCodecEnum fromData(MediaEAudioCoding coding, NetspkEChannelLayout channelLayout, Integer sampleRate) {
        // Trace: fromData(PCM, MONO, 44100) skips the first four constants and returns
        // L16_MONO_44_1; with 48000 instead, it returns L16_MONO_48.
        for (AudioCodecEnum value : values()) {
            // Enum values are compared by identity, so a null coding or layout never matches any
            // constant.
            if (value.mediaEAudioCoding == coding && value.netspkEChannelLayout == channelLayout
                    && Objects.equals(value.sampleRate, sampleRate)) {
                return value;
            }
        }
        // Reached only when no triple matched. A null argument is printed as the text null in the
        // message.
        throw new IllegalArgumentException("No codec setting for " + coding + ", " + channelLayout + ", " + sampleRate + " Hz");
    }
}
