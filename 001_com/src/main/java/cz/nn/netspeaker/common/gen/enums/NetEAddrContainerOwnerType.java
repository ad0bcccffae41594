/*
 * Maps address container owner types to int codes; UNKNOWN is 0, and the AAM property owners start
 * at 0x0f0000 and count up by one.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetEAddrContainerOwnerType implements HasCode {

    UNKNOWN(0),

    AAM_PROP_MCAST_IP_ADDR(0x0f0000),
    AAM_PROP_UDP_PORT(0x0f0001)
    ;

    private final int code;
}
