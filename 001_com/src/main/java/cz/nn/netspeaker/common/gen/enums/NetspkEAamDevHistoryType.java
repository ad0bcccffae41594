/*
 * Two constants with fixed codes 0 and 1, exposed by Lombok's generated getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamDevHistoryType implements HasCode {
    ACAP(0),
    SIP(1);

    private final int code;
}
