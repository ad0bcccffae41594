/*
 * Two exception kinds, ONE_YEAR coded 0 and EVERY_YEAR coded 1, exposed through HasCode.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum DbitfEExceptionType implements HasCode {
    ONE_YEAR(0),
    EVERY_YEAR(1);

    private final int code;

    DbitfEExceptionType(final int code) {
        this.code = code;
    }
}
