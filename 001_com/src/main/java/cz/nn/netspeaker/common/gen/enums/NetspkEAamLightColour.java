/*
 * Nine constants with codes 0 to 8 in declaration order; the codes are explicit, so reordering
 * leaves getCode() unchanged.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamLightColour implements HasCode {
    RED(0),
    GREEN(1),
    BLUE(2),
    YELLOW(3),
    PURPLE(4),
    TURQUOISE(5),
    WHITE(6),
    PINK(7),
    AMBER(8);

    private final int code;
}
