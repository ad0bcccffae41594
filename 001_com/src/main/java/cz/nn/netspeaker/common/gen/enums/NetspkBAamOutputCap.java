/*
 * Defines output capability flags with single-bit codes, so all three combined give the mask 0x1 |
 * 0x2 | 0x4 = 0x7.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetspkBAamOutputCap implements HasCode {
    GRAPHIC_EQ(0x1),
    CONTENT_EQ(0x2),
    VE(0x4)
    ;

    private final int code;
}
