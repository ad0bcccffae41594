/*
 * Scheduler update tags NAME, DISABLED, LOGIN and PASSWORD, coded 0 to 3 through the Lombok
 * getter.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum DbItfESchedulersUpdateTag implements HasCode {
    NAME(0),
    DISABLED(1),
    LOGIN(2),
    PASSWORD(3);

    private final int code;

    DbItfESchedulersUpdateTag(final int code) {
        this.code = code;
    }
}
