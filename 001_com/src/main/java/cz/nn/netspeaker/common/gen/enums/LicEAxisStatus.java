/*
 * Gives each status constant an explicit int code from 0 to 4; Lombok generates both the
 * constructor taking that code and getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum LicEAxisStatus implements HasCode {
    TRIAL(0),
    NON_LICENSED(1),
    LICENSED(2),
    GRACE_LOCAL(3),
    GRACE_AXIS(4)
    ;

    private final int code;
}
