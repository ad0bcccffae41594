/*
 * Maps each CP_CAUSE result id to a constant. valueOf passes every constant to
 * AamResultStatus.decode, which scans them in declaration order and returns the first whose code
 * equals the id. The codes run without gaps from 1 to 40, so each id in that range has exactly one
 * constant and anything outside it falls to the general statuses.
 */
package com.dortedex.aam.admin.enums;

/**
 * Statuses of the CP_CAUSE result type; names and codes follow CpECause. The code 0 is no error and
 * decodes to {@link AamGeneralResultStatus#OK}, so it has no constant here.
 */
public enum AamCpResultStatus implements AamResultStatus {
    ANY_OTHER(1),
    NORMAL_CALL_CLEARING(2),
    USER_BUSY(3),
    USER_NOT_RESPONDING(4),
    CALL_REJECT(5),
    UNSELECTED_USER_CLEARING(6),
    DESTINATION_UNKNOWN(7),
    DESTINATION_INVALID(8),
    DESTINATION_INCOMPATIBLE(9),
    DESTINATION_DISABLED(10),
    DESTINATION_FORWARDED(11),
    NO_FREE_CIRCUIT_LOCAL(12),
    NO_FREE_CIRCUIT_REMOTE(13),
    PROTOCOL_ERROR(14),
    NO_LICENCE(15),
    NO_DIAL_TONE(16),
    INVALID_STATE(17),
    NETWORK_OUT_OF_ORDER(18),
    NO_CREDIT(19),
    MONITOR_NOT_READY(20),
    USER_IN_DND_MODE(21),
    FAKE_ALERTING_TIMEOUT_CLEARING(22),
    FAKE_ALERTING_ACCEPTED_ELSEWHERE(23),
    FAKE_ALERTING_CALLER_HANGSUP(24),
    /**
     * USER_00 to USER_15 take codes 25 to 40 in order: valueOf(25) gives USER_00, and valueOf(41)
     * gives AamGeneralResultStatus.UNKNOWN.
     */
    USER_00(25),
    USER_01(26),
    USER_02(27),
    USER_03(28),
    USER_04(29),
    USER_05(30),
    USER_06(31),
    USER_07(32),
    USER_08(33),
    USER_09(34),
    USER_10(35),
    USER_11(36),
    USER_12(37),
    USER_13(38),
    USER_14(39),
    USER_15(40);

    private final int code;

    AamCpResultStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Decodes a result id of the CP_CAUSE type. 0 gives {@link AamGeneralResultStatus#OK}; null or an
     * id with no constant gives {@link AamGeneralResultStatus#UNKNOWN}.
     */
    public static AamResultStatus valueOf(Integer resultId) {
        // This overloads the compiler-provided valueOf(String), which looks up by constant name
        // and throws for an unknown name; valueOf(3) here gives USER_BUSY.
        return AamResultStatus.decode(values(), resultId);
    }
}
