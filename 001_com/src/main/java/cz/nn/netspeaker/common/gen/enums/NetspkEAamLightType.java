/*
 * Two constants with fixed codes 0 and 1, read through getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamLightType implements HasCode {
    AUDIO(0),
    SIGNALING(1);

    private final int code;
}
