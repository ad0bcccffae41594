/*
 * Six constants with explicit, distinct codes 0 to 5 that follow declaration order, so code equals
 * ordinal().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamPgAnnType implements HasCode {
    OUTGOING_BEGIN(0),
    OUTGOING_END(1),
    INCOMMING_READY(2),
    INCOMMING_BUSY(3),
    INCOMMING_DISABLE(4),
    INCOMMING_HOLD(5);

    private final int code;
}
