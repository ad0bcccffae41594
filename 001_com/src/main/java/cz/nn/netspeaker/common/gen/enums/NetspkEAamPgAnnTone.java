/*
 * Two constants with explicit codes 0 and 1, exposed by the Lombok getter.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamPgAnnTone implements HasCode {
    SILENCE(0),
    WELCOME(1);

    private final int code;
}
