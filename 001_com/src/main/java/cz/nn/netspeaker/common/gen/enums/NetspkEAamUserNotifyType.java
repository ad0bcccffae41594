/*
 * User notification kinds: UPDATE is coded 0 and DEV_SCREENING is coded 1, each returned by
 * getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamUserNotifyType implements HasCode {

    UPDATE(0),
    DEV_SCREENING(1);

    @Getter
    private final int code;

    NetspkEAamUserNotifyType(int code) {
        this.code = code;
    }

}
