/*
 * Pairs four constants with codes 0 to 3 in declaration order, so each code equals the constant's
 * ordinal().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamControlTargetType implements HasCode {
    UNKNOWN(0),
    DEV_SOURCE(1),
    PROP_SOURCE(2),
    ZONE(3);

    private final int code;
}
