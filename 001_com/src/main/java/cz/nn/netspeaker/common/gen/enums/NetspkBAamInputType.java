/*
 * Maps input types to int codes from 0 to 7; codes 4 to 7 hold the unbalanced and balanced
 * variants of line and mic inputs.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetspkBAamInputType implements HasCode {
    LINE(0),
    MIC(1),
    INTERNAL_MIC(2),
    DIGITAL_INPUT(3),
    UNBALANCED_LINE(4),
    BALANCED_LINE(5),
    UNBALANCED_MIC(6),
    BALANCED_MIC(7)
    ;

    private final int code;
}
