/*
 * Site update tags with explicit codes 0 to 2, read through the Lombok-generated getCode.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum AamESiteUpdateTag implements HasCode {
    NAME(0),
    ENABLED(1),
    MUTED(2);

    private final int code;

    AamESiteUpdateTag(final int code) {
        this.code = code;
    }
}
