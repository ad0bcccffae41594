/*
 * Maps the proxy access modes disable, manual and system to the int codes 0, 1 and 2.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetEProxyAccess implements HasCode {
    DISABLE(0),
    MANUAL(1),
    SYSTEM(2)
    ;

    private final int code;
}
