/*
 * Maps quality levels to int codes, with HIGH at 0 and LOW at 2, so a lower code means a higher
 * quality.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum MediaEQuality implements HasCode {
    HIGH(0),
    MEDIUM(1),
    LOW(2)
    ;

    private final int code;
}
