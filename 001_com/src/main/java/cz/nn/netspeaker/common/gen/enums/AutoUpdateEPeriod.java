/*
 * Auto-update check periods, from DAILY to NEVER, mapped to codes 0 to 3 through HasCode.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum AutoUpdateEPeriod implements HasCode {
    DAILY(0),
    WEEKLY(1),
    MONTHLY(2),
    NEVER(3);

    private final int code;

    AutoUpdateEPeriod(final int code) {
        this.code = code;
    }
}
