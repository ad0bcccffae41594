/*
 * Gives each SIP user agent type an integer code through HasCode. AXIS_GENERIC is -1, and the
 * named agents start at 0.
 */
package com.dortedex.aam.admin.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum SipEMsgUserAgentType implements HasCode {
    AXIS_GENERIC(-1),
    NN_SIP_MIC(0),
    C6110(1);

    private final int code;

    SipEMsgUserAgentType(int code) {
        this.code = code;
    }
}
