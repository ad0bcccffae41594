/*
 * Maps PTP status values to int codes 0 to 4, with DISABLED at 0 and the two IEEE 1588 modes at 3
 * and 4.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetEPtpStatus implements HasCode {
    DISABLED(0),
    NNLIB_BRIDGE(1),
    NNLIB_HOAX(2),
    IEEE_1588_SOFTWARE(3),
    IEEE_1588_HARDWARE(4)
    ;

    private final int code;
}
