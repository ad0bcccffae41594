/*
 * Gives each event history type a stable integer code, counting up from 0, through HasCode.
 */
package com.dortedex.aam.admin.enums;

import cz.nn.common.persistence.enums.HasCode;

import java.util.Arrays;

import lombok.Getter;

@Getter
public enum EventHistoryType implements HasCode {
    UPDATE(0),
    UPGRADE(1),
    SESSION(2),
    SYSTEM(3),
    DEVICE(4),
    LOGIN(5),
    MULTICAST(6);

    private final int code;

    EventHistoryType(int code) {
        this.code = code;
    }

    /**
     * Looks up a type by a linear scan of values(). An unknown code, such as 7 or -1, returns null
     * instead of throwing.
     */
    public static EventHistoryType valueOf(int code) {
        return Arrays.stream(values())
                .filter(type -> type.getCode() == code)
                .findFirst()
                .orElse(null);
    }
}
