/*
 * Three constants with codes 0 to 2, where the code-0 entry is UNKNOWN; Lombok generates
 * getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamPgAnnOwnerType implements HasCode {
    UNKNOWN(0),
    SITE(1),
    DEV_SOURCE(2);

    private final int code;
}
