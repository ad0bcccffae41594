/*
 * Pairs each sample format with an int code and its bits per sample, and Lombok generates a getter
 * for each of the two values.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum MediaESampleFormat implements HasCode {
    S8(0, 8),
    S16(1, 16),
    S24(2, 24),
    S32(3, 32),
    FLOAT(4, 32),
    DOUBLE(5, 64)
    ;

    private final int code;
    /**
     * FLOAT and S32 both have 32 bits, so samplebits alone does not identify the format.
     */
    private final int samplebits;
}
