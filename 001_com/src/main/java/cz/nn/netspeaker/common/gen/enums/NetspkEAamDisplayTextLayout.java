/*
 * Three constants with codes 0, 1 and 2 that follow declaration order, so code equals ordinal().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamDisplayTextLayout implements HasCode {
    LARGE(0),
    MEDIUM(1),
    SMALL(2);

    private final int code;
}
