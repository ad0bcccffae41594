/*
 * Three constants with codes 0, 1 and 2 in declaration order, matching their ordinal() values.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamDevScreeningStatus implements HasCode {
    UNKNOWN(0),
    OK(1),
    FAILED(2);

    private final int code;
}
