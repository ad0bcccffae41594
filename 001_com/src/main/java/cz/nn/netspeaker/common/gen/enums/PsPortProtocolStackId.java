/*
 * Protocol stack identifiers with explicit hex codes, running from 0x0000 to 0x000D in order, then
 * AAM_VOIP at 0x000F0000.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum PsPortProtocolStackId implements HasCode {

    DSS1(0x0000),
    CORNET(0x0001),
    AVL(0x0002),
    ASL(0x0003),
    GSM(0x0004),
    SIP(0x0005),
    AUX(0x0006),
    BIO(0x0007),
    SMTP(0x0008),
    SMTPD(0x0009),
    RAWDL(0x000A),
    SOFT(0x000B),
    SMPP(0x000C),
    SIP_STACK(0x000D),
    /**
     * No constant takes 0x000E. This code is 983040 while its ordinal is 14.
     */
    AAM_VOIP(0x000F0000);

    @Getter
    private final int code;

    PsPortProtocolStackId(int code) {
        this.code = code;
    }

}
