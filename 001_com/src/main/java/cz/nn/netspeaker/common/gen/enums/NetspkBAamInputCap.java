/*
 * Defines input capability flags whose codes are distinct single bits, so GRAPHIC_EQ and AGC
 * together give the mask 0x1 | 0x8 = 0x9.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetspkBAamInputCap implements HasCode {
    GRAPHIC_EQ(0x1),
    EC(0x2),
    NC(0x4),
    AGC(0x8)
    ;

    private final int code;
}
