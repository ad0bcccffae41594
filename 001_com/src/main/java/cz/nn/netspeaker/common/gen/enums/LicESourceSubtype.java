/*
 * Maps each licence source subtype to an int code, with UNKNOWN at 0 and the three file kinds at 1
 * to 3.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum LicESourceSubtype implements HasCode {
    UNKNOWN(0),
    NN_FILE(1),
    AXIS_OLD_FILE(2),
    AXIS_ALF_FILE(3)
    ;

    private final int code;
}
