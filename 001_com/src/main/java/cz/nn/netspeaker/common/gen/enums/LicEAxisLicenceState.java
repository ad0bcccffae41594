/*
 * Gives each licence state constant an explicit int code, 0 to 2 in declaration order, read
 * through the Lombok-generated getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum LicEAxisLicenceState implements HasCode {
    NONE(0),
    ACTIVE(1),
    EXPIRED(2)
    ;

    private final int code;
}
