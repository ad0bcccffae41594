/*
 * Maps interface bind types to int codes grouped in blocks: the small values 0 to 4 first, then
 * 0x0f0000, 0x100000, 0x110000 and 0x120000.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetEInterfaceBindType implements HasCode {
    /**
     * UNKNOWN and RAMDB both carry code 0, so getCode() alone does not tell them apart.
     */
    UNKNOWN(0),

    RAMDB(0),
    TFTP_SERVERS(1),
    MEDIA_RTP_INTERFACE(2),
    WEB_PROXY(3),
    PTP_PORT(4),

    AAM_GLOBAL_PROP(0x0f0000),

    MSGB_CHAN(0x100000),

    SIP_STACK(0x110000),

    MSG_NODE_NET_SRV(0x120000)
    ;

    private final int code;
}
