/*
 * Maps accessory states to int codes rising from NOT_DETECTED at 0, through DETECTED at 1, to
 * ENABLED at 2.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetspkEAamAccessoryState implements HasCode {
    NOT_DETECTED(0),
    DETECTED(1),
    ENABLED(2)
    ;

    private final int code;
}
