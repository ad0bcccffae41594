/*
 * Maps each licence source type to an explicit int code from 0 to 3, held in the final field that
 * getCode() reads.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum LicESourceType implements HasCode {
    DEFAULT(0),
    TRIAL(1),
    FILE(2),
    ONLINE(3)
    ;

    private final int code;
}
