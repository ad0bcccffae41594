/*
 * Maps accessory types to int codes, with UNKNOWN at 0 and the two named accessory kinds at 1 and
 * 2.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetspkEAamAccessoryType implements HasCode {
    UNKNOWN(0),
    LILA_NAMO(1),
    SIP_MIC(2)
    ;

    private final int code;
}
