/*
 * Defines RTP port flags whose codes are each a single bit, so several can be ORed into one mask,
 * e.g. FULL_TRANSCODING with SYMM_SEND gives 0x01 | 0x10 = 0x11.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum MediaBRtpPortFlags implements HasCode {
    FULL_TRANSCODING(0x01),
    RTP_TRANSCODING(0x02),
    NET_TRANSCODING(0x08),
    SYMM_SEND(0x10),
    SYMM_SEND_RESTRICT(0x20)
    ;

    private final int code;
}
