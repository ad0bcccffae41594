/*
 * Describes the codec settings of a WebSocket audio session and checks them against a fixed table
 * of permitted codec configurations. isCodecValid finds the table row for the chosen codec, or
 * fails with UNSUPPORTED_CODEC, and then hands this object and that row to
 * AudioSessionUtil.validateCodecConfiguration for the detailed checks.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.error.OperationalAPIExceptionCodes;
import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.MediaESampleFormat;
import cz.nn.netspeaker.common.gen.enums.NetspkEChannelLayout;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.http.HttpStatus;

/**
 * Lombok's equality and hash code use only the five instance fields, so the static table plays no
 * part in comparing two codec settings.
 */
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class AudioSessionWSCodec {

    /**
     * Holds one row per supported codec: the codec, two optional integers, then the allowed sample
     * rates, sample formats and channel layouts. The integers are null for PCM, G711 and G722, and
     * 0 and 524288 (512 * 1024) for OPUS, MP2 and MP3.
     */
    @JsonIgnore
    public static final List<CodecValidationRow> codecValidationRows = List.of(
            new CodecValidationRow(MediaEAudioCoding.PCM, null, null,
                    List.of(8000, 16000, 24000, 44100, 48000, 96000, 192000),
                    List.of(MediaESampleFormat.S8, MediaESampleFormat.S16, MediaESampleFormat.S24, MediaESampleFormat.S32, MediaESampleFormat.FLOAT, MediaESampleFormat.DOUBLE),
                    List.of(NetspkEChannelLayout.MONO, NetspkEChannelLayout.STEREO)),
            new CodecValidationRow(MediaEAudioCoding.G711_ULAW, null, null,
                    List.of(8000, 16000),
                    List.of(MediaESampleFormat.S16),
                    List.of(NetspkEChannelLayout.MONO)),
            new CodecValidationRow(MediaEAudioCoding.G711_ALAW, null, null,
                    List.of(8000, 16000),
                    List.of(MediaESampleFormat.S16),
                    List.of(NetspkEChannelLayout.MONO)),
            new CodecValidationRow(MediaEAudioCoding.G722, null, null,
                    List.of(16000),
                    List.of(MediaESampleFormat.S16),
                    List.of(NetspkEChannelLayout.MONO)),
            new CodecValidationRow(MediaEAudioCoding.OPUS, 0, 512 * 1024,
                    List.of(48000),
                    List.of(MediaESampleFormat.S16),
                    List.of(NetspkEChannelLayout.MONO, NetspkEChannelLayout.STEREO)),
            new CodecValidationRow(MediaEAudioCoding.MP2, 0, 512 * 1024,
                    List.of(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000),
                    List.of(MediaESampleFormat.S16),
                    List.of(NetspkEChannelLayout.MONO, NetspkEChannelLayout.STEREO)),
            new CodecValidationRow(MediaEAudioCoding.MP3, 0, 512 * 1024,
                    List.of(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000),
                    List.of(MediaESampleFormat.S16),
                    List.of(NetspkEChannelLayout.MONO, NetspkEChannelLayout.STEREO)));

    /**
     * Can be null, and a null codec matches no row, so validation rejects it as unsupported.
     */
    @Schema(description = "The codec used for the audio session. Currently supported codecs: PCM, G711_ULAW, G711_ALAW, G722, OPUS, MP2, MP3")
    private MediaEAudioCoding codec;

    @Schema(description = "The maximum bitrate of the audio session in bits per second.", example = "192000")
    private Integer bitrate;

    @Schema(description = "The PCM sample rate of the audio session in Hz.", example = "16000")
    private Integer sampleRate;

    @Schema(description = "The sample format of the audio session.")
    private MediaESampleFormat sampleFormat;

    @Schema(description = "The channel layout of the audio session.")
    private NetspkEChannelLayout channelLayout;

    /**
     * Keeping this out of JSON matters because Jackson would otherwise treat it as a boolean
     * property "codecValid" and run validation whenever the object is serialized.
     */
    @JsonIgnore
    public boolean isCodecValid() {
        // Matching uses ==, which is enough for enum constants, and takes the first matching row.
        // The error argument is the list's string form, for example "[PCM, G711_ULAW, G711_ALAW,
        // G722, OPUS, MP2, MP3]".
        var row = codecValidationRows.stream()
                .filter(connectorRow -> connectorRow.getCodec() == codec)
                .findFirst().orElseThrow(() -> new AxisErrorException(
                        ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC,
                                HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[]{"" + getSupportedCodecs()})));

        AudioSessionUtil.validateCodecConfiguration(this, row);
        // This method never returns false: it either throws during the lookup or the utility call,
        // or returns true.
        return true;
    }

    /**
     * Follows the table's order, so adding a row also adds that codec to the UNSUPPORTED_CODEC
     * message.
     */
    private List<MediaEAudioCoding> getSupportedCodecs() {
        return codecValidationRows.stream().map(CodecValidationRow::getCodec).toList();
    }
}
