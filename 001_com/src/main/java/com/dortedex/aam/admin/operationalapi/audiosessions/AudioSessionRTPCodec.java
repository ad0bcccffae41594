/*
 * One RTP codec entry, made of a payload type and an audio profile. The nested AudioProfile enum
 * maps each profile name that clients send to an internal AudioCodecEnum setting, a bitrate and a
 * sample format. valueOf(AudioCodecEnum) does the reverse lookup from codec to profile.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import static cz.nn.netspeaker.common.gen.enums.MediaESampleFormat.S16;

import com.dortedex.aam.admin.apiweb.v1.controller.source.AudioCodecEnum;

import cz.nn.netspeaker.common.gen.enums.MediaESampleFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class AudioSessionRTPCodec {

    @Schema(description = "Payload type. Only for codec with dynamic payload type.", requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0", maximum = "127")
    @Min(0)
    @Max(127)
    Integer payloadType;

    @Schema(description = "Audio profile.", requiredMode = Schema.RequiredMode.REQUIRED, implementation = AudioProfile.class)
    AudioProfile audioProfile;

    /**
     * Jackson reads and writes enum constants by their names by default, so renaming a constant
     * such as opusMono48kHz changes the values the API accepts.
     */
    public enum AudioProfile {
        /**
         * Constructor arguments go in the order codec, bitrate, sample format. Every profile
         * declared here uses 192000 and S16, so only the codec setting tells profiles apart.
         */
        g711aMono8kHz(AudioCodecEnum.PCMA_MONO_8, 192000, S16),
        g711uMono8kHz(AudioCodecEnum.PCMU_MONO_8, 192000, S16),
        g722Mono16kHz(AudioCodecEnum.G722_MONO_16, 192000, S16),
        l16Stereo48kHz(AudioCodecEnum.L16_STEREO_48, 192000, S16),
        l16Mono48kHz(AudioCodecEnum.L16_MONO_48, 192000, S16), //TODO check if correct
        l16Stereo44kHz(AudioCodecEnum.L16_STEREO_44_1, 192000, S16),
        l16Mono44kHz(AudioCodecEnum.L16_MONO_44_1, 192000, S16),
        l16Stereo32kHz(AudioCodecEnum.L16_STEREO_32, 192000, S16),
        l16Mono32kHz(AudioCodecEnum.L16_MONO_32, 192000, S16),
        l16Stereo16kHz(AudioCodecEnum.L16_STEREO_16, 192000, S16),//TODO check if correct
        l16Mono16kHz(AudioCodecEnum.L16_MONO_16, 192000, S16),//TODO check if correct
        mp2Stereo48kHz(AudioCodecEnum.MP2_STEREO_48, 192000, S16),
        opusStereo48kHz(AudioCodecEnum.OPUS_STEREO_48, 192000, S16),
        opusMono48kHz(AudioCodecEnum.OPUS_MONO_48, 192000, S16);

        private final int bitrate;
        private final AudioCodecEnum codecSetting;
        private final MediaESampleFormat sampleFormat;

        AudioProfile(AudioCodecEnum codecSetting, int bitrate, MediaESampleFormat sampleFormat) {
            this.bitrate = bitrate;
            this.codecSetting = codecSetting;
            this.sampleFormat = sampleFormat;
        }

        public int getBitrate() {
            return bitrate;
        }

        public AudioCodecEnum getCodecSetting() {
            return codecSetting;
        }

        public MediaESampleFormat getSampleFormat() {
            return sampleFormat;
        }

        /**
         * Scans the profiles in declaration order and returns the first one whose codec setting
         * equals the argument. It returns null when no profile matches, including when codec is
         * null, because equals(null) is false.
         */
        public static AudioProfile valueOf(AudioCodecEnum codec) {
            return Arrays.stream(values())
                    .filter(value -> value.getCodecSetting().equals(codec))
                    .findFirst()
                    .orElse(null);
        }
    }

}
