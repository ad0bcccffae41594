/*
 * Four constants whose codes run from -1 to 2, so each code is one less than its ordinal().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamInputMode implements HasCode {
    DEFAULT(-1),
    NORMAL(0),
    MUTE(1),
    AGC(2);

    private final int code;
}
