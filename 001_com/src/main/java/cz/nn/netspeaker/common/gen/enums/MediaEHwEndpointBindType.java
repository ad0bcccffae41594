/*
 * Maps hardware endpoint bind types to int codes; UNKNOWN is 0, while the two AAM kinds sit at
 * 0x0f0000 and 0x0f0001.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum MediaEHwEndpointBindType implements HasCode {
    UNKNOWN(0),
    AAM_DEV_SOURCE(0x0f0000),
    AAM_DEV_SINK(0x0f0001)
    ;

    private final int code;
}
