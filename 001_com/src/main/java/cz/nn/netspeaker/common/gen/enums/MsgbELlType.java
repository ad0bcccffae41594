/*
 * Maps each MsgbELlType constant, NONE and the two TCP kinds, to an int code from 0 to 2.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum MsgbELlType implements HasCode {
    NONE(0),
    TCPSRV(1),
    TCPCLN(2)
    ;

    private final int code;
}
