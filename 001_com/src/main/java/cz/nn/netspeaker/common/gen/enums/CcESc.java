/*
 * Four constants, NORMAL to EXTERNAL, each carrying an explicit code from 0 to 3.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum CcESc implements HasCode {
    NORMAL(0),
    SIP(1),
    EMAIL(2),
    EXTERNAL(3);

    private final int code;

    CcESc(final int code) {
        this.code = code;
    }
}
