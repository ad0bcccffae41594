/*
 * Maps each audio coding to an explicit int code running from PCM at 0 to WMA at 15 with no gaps;
 * Lombok supplies the constructor and getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum MediaEAudioCoding implements HasCode {
    PCM(0),
    G711_ULAW(1),
    G711_ALAW(2),
    G722(3),
    G723(4),
    G726(5),
    G728(6),
    G729(7),
    GSM(8),
    MP2(9),
    MP3(10),
    AAC(11),
    OPUS(12),
    VORBIS(13),
    FLAC(14),
    WMA(15)
    ;

    private final int code;
}
