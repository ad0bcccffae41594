/*
 * Lets enums of different result types share one decoding routine and one return type.
 */
package com.dortedex.aam.admin.enums;

/**
 * Status decoded from a result type and result id pair (see AamResultStatusUtil). Each result
 * type has its own enum; the id 0 of every type decodes to {@link AamGeneralResultStatus#OK}, so
 * callers can test any status against that one constant.
 */
public interface AamResultStatus {

    int getCode();

    /**
     * Declared so that code holding only the interface can call name(); each enum gets it from
     * Enum without writing it.
     */
    String name();

    /**
     * The status among statuses whose code is resultId: 0 gives {@link AamGeneralResultStatus#OK},
     * null or an id with no status gives {@link AamGeneralResultStatus#UNKNOWN}.
     */
    static AamResultStatus decode(AamResultStatus[] statuses, Integer resultId) {
        // Null is tested first because the comparison with 0 below unboxes resultId and would
        // throw on null.
        if (resultId == null) {
            return AamGeneralResultStatus.UNKNOWN;
        }
        if (resultId == 0) {
            return AamGeneralResultStatus.OK;
        }
        // Linear scan in array order. If two statuses shared a code, the earlier one would always
        // win.
        for (AamResultStatus status : statuses) {
            if (status.getCode() == resultId) {
                return status;
            }
        }
        return AamGeneralResultStatus.UNKNOWN;
    }
}
