/*
 * Maps NET result ids 1 to 11, grouped as LOCAL_ then REMOTE_, onto constants, and lets
 * AamResultStatus.decode do the lookup by scanning them.
 */
package com.dortedex.aam.admin.enums;

/**
 * Statuses of the NET result type; names and codes follow NetEResult. The code 0 is no error and
 * decodes to {@link AamGeneralResultStatus#OK}, so it has no constant here.
 */
public enum AamNetResultStatus implements AamResultStatus {
    LOCAL_NETWORK_ERROR(1),
    LOCAL_ADDR_NOT_RESOLVED(2),
    LOCAL_ADDR_ALREADY_USED(3),
    LOCAL_ADDR_NOT_MAPPED(4),
    LOCAL_HOST_ERROR(5),
    REMOTE_NETWORK_ERROR(6),
    REMOTE_ADDR_NOT_RESOLVED(7),
    REMOTE_HOST_ERROR(8),
    REMOTE_HOST_NOT_REACHABLE(9),
    REMOTE_HOST_CLOSED(10),
    REMOTE_CONN_REFUSED(11);

    private final int code;

    AamNetResultStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Decodes a result id of the NET type. 0 gives {@link AamGeneralResultStatus#OK}; null or an
     * id with no constant gives {@link AamGeneralResultStatus#UNKNOWN}.
     */
    public static AamResultStatus valueOf(Integer resultId) {
        // valueOf(6) gives REMOTE_NETWORK_ERROR and valueOf(12) gives
        // AamGeneralResultStatus.UNKNOWN.
        return AamResultStatus.decode(values(), resultId);
    }
}
