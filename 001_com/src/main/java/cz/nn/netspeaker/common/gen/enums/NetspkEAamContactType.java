/*
 * Maps each of two constants to a fixed int code, 0 and 1, read through the Lombok-generated
 * getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamContactType implements HasCode {
    SYSTEM(0),
    CONTENT(1);

    private final int code;
}
