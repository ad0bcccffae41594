/*
 * Two power states with codes 0 and 1, read through the Lombok-generated getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamPowerStatus implements HasCode {

    OK(0),
    LIMITED(1);

    @Getter
    private final int code;

    NetspkEAamPowerStatus(int code) {
        this.code = code;
    }
}
