/*
 * Lists scheduler days with codes that are distinct powers of two, so any set of days ORs into one
 * int; Monday plus Sunday gives 0x01 | 0x40 = 0x41.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Days of a scheduler day mask: each code is one bit, Monday the lowest (1 << (ISO day - 1)),
 * holidays the bit after Sunday.
 */
@Getter
public enum DbitfESchedulerDay implements HasCode {
    MONDAY(0x01),
    TUESDAY(0x02),
    WEDNESDAY(0x04),
    THURSDAY(0x08),
    FRIDAY(0x10),
    SATURDAY(0x20),
    SUNDAY(0x40),
    /**
     * All eight codes ORed together make 0xFF, so a full mask fits in the low byte.
     */
    HOLIDAY(0x80);

    private final int code;

    DbitfESchedulerDay(final int code) {
        this.code = code;
    }
}
