/*
 * Nine constants, each with a code from -1 to 7 (one below its ordinal()) and a power flag.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamInputType implements HasCode {
    DEFAULT(-1,false),
    LINE(0,false),
    MIC(1,true),
    INTERNAL_MIC(2,false),
    DIGITAL_INPUT(3,true),
    UNBALANCED_LINE(4,false),
    BALANCED_LINE(5,false),
    UNBALANCED_MIC(6,true),
    BALANCED_MIC(7,true);

    private final int code;
    /**
     * Lombok names this getter isPower(); it is true only for codes 1, 3, 6 and 7.
     */
    private final boolean power;
}
