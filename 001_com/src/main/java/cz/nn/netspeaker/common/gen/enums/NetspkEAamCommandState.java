/*
 * Maps the command states IDLE, RUN and PROCESS to the int codes 0, 1 and 2.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetspkEAamCommandState implements HasCode {
    IDLE(0),
    RUN(1),
    PROCESS(2)
    ;

    private final int code;
}
