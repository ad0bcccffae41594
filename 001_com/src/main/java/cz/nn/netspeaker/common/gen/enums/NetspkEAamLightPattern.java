/*
 * Six constants with distinct codes 0 to 5 in declaration order, exposed through getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamLightPattern implements HasCode {
    OFF(0),
    STEADY(1),
    ALTERNATE(2),
    BLINK(3),
    PULSE(4),
    ROTATION(5);

    private final int code;
}
