package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Root causes use 0x00 to 0x18 (0 to 24); the sixteen user-defined causes follow directly at 0x19
 * to 0x28 (25 to 40).
 */
@Getter
public enum CpECause implements HasCode {
    // don't change/move any of root causes
    NONE(0x00),
    ANY_OTHER(0x01),
    NORMAL_CALL_CLEARING(0x02),
    USER_BUSY(0x03),
    USER_NOT_RESPONDING(0x04),
    CALL_REJECT(0x05),
    UNSELECTED_USER_CLEARING(0x06),
    DESTINATION_UNKNOWN(0x07),
    DESTINATION_INVALID(0x08),
    DESTINATION_INCOMPATIBLE(0x09),
    DESTINATION_DISABLED(0x0a),
    DESTINATION_FORWARDED(0x0b),
    NO_FREE_CIRCUIT_LOCAL(0x0c),
    NO_FREE_CIRCUIT_REMOTE(0x0d),
    PROTOCOL_ERROR(0x0e),
    NO_LICENCE(0x0f),
    NO_DIAL_TONE(0x10),
    INVALID_STATE(0x11),
    NETWORK_OUT_OF_ORDER(0x12),
    NO_CREDIT(0x13),
    MONITOR_NOT_READY(0x14),
    USER_IN_DND_MODE(0x15),
    FAKE_ALERTING_TIMEOUT_CLEARING(0x16),
    FAKE_ALERTING_ACCEPTED_ELSEWHERE(0x17),
    FAKE_ALERTING_CALLER_HANGSUP(0x18),

    /**
     * USER_00 starts right after FAKE_ALERTING_CALLER_HANGSUP (0x18), leaving no free code between
     * the two ranges; USER_nn has code 0x19 + nn, e.g. USER_15 is 0x28.
     */
    USER_00(0x19),                      // User defined cause
    USER_01(0x1a),                      // User defined cause
    USER_02(0x1b),                      // User defined cause
    USER_03(0x1c),                      // User defined cause
    USER_04(0x1d),                      // User defined cause
    USER_05(0x1e),                      // User defined cause
    USER_06(0x1f),                      // User defined cause
    USER_07(0x20),                      // User defined cause
    USER_08(0x21),                      // User defined cause
    USER_09(0x22),                      // User defined cause
    USER_10(0x23),                      // User defined cause
    USER_11(0x24),                      // User defined cause
    USER_12(0x25),                      // User defined cause
    USER_13(0x26),                      // User defined cause
    USER_14(0x27),                      // User defined cause
    USER_15(0x28);                      // User defined cause

    private final int code;

    CpECause(final int code) {
        this.code = code;
    }
}
