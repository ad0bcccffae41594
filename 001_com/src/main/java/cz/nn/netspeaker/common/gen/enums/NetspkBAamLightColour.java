/*
 * Maps each light colour to a consecutive int code, from RED at 0 to AMBER at 8, read through the
 * Lombok-generated getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetspkBAamLightColour implements HasCode {
    RED(0),
    GREEN(1),
    BLUE(2),
    YELLOW(3),
    PURPLE(4),
    TURQUOISE(5),
    WHITE(6),
    PINK(7),
    AMBER(8)
    ;

    private final int code;
}
