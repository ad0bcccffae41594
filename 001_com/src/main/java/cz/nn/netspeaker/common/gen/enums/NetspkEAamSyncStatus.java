/*
 * Sync result codes: OK is 0 and INVALID_API_STATUS is 1, both read through the Lombok getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamSyncStatus implements HasCode {

    OK(0),
    INVALID_API_STATUS(1);

    @Getter
    private final int code;

    NetspkEAamSyncStatus(int code) {
        this.code = code;
    }

}
