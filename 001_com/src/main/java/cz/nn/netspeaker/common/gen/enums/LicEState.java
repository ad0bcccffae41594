/*
 * Maps each licence state to an explicit int code from 0 to 10; because each code goes to the
 * constructor, inserting a constant anywhere leaves the existing codes unchanged.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum LicEState implements HasCode {
    INSTALLED(0),
    VALID(1),
    INVALID(2),
    EXPIRED(3),
    CORRUPTED(4),
    DUPLICIT(5),
    UNSUPPORTED(6),
    BAD_SIGNATURE(7),
    NOT_SIGNED(8),
    INVALID_SERIAL(9),
    NOT_VALID_YET(10)
    ;

    private final int code;
}
