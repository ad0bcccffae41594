/*
 * Distinguishes IP ranges from port ranges with the int codes 0 and 1.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetEAddrRangeType implements HasCode {
    IP(0),
    PORT(1)
    ;

    private final int code;
}
