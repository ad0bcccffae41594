/*
 * Three constants carrying explicit codes 0 to 2; Lombok supplies getCode() and the constructor
 * that stores the code.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamDevScreeningType implements HasCode {
    SITE(0),
    ZONE(1),
    DEV(2);

    private final int code;
}
