/*
 * Three constants with explicit codes 0 to 2, read back through the Lombok-generated getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamHistoryStatus implements HasCode {
    READY(0),
    BEGIN(1),
    END(2);

    private final int code;
}
