/*
 * Maps a numeric result type and result id to an AamResultStatus. The type code picks which status
 * enum decodes the id, and general results pass through the AppEResult converter first. The
 * helpers are static and hold no state, and the class cannot be instantiated.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.enums.AamCpResultStatus;
import com.dortedex.aam.admin.enums.AamFsResultStatus;
import com.dortedex.aam.admin.enums.AamGeneralResultStatus;
import com.dortedex.aam.admin.enums.AamMediaResultStatus;
import com.dortedex.aam.admin.enums.AamNetResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatus;

import cz.nn.netspeaker.common.gen.enums.AppEResult;
import cz.nn.netspeaker.common.gen.enums.AppEResultType;
import cz.nn.netspeaker.common.gen.enums.converter.AppEResultConverter;

public class AamResultStatusUtil {

    /**
     * Throwing here means that even reflective instantiation fails, since every member is static.
     */
    private AamResultStatusUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Type codes that match nothing fall back to GENERAL in getResultType, so the default branch
     * only covers AppEResultType constants not listed here. For example, a type code matching NET
     * with id 5 yields AamNetResultStatus.valueOf(5).
     */
    public static AamResultStatus getResultStatus(final Integer resultType, final Integer resultId ) {
        return switch (getResultType(resultType)) {
            case GENERAL -> processGeneral(resultId);
            case FS -> AamFsResultStatus.valueOf(resultId);
            case NET -> AamNetResultStatus.valueOf(resultId);
            case MEDIA -> AamMediaResultStatus.valueOf(resultId);
            case CP_CAUSE -> AamCpResultStatus.valueOf(resultId);
            default -> AamGeneralResultStatus.UNKNOWN;
        };
    }

    /**
     * Converts the raw id to AppEResult, then collapses it onto the smaller AamGeneralResultStatus
     * set. NOT_FOUND is reported as ERROR, and any result not listed becomes UNKNOWN.
     */
    private static AamResultStatus processGeneral(final Integer resultId) {
        final AppEResultConverter converter = new AppEResultConverter();
        final AppEResult appEResult = converter.convertToEntityAttribute(resultId);

        return switch (appEResult) {
            case OK -> AamGeneralResultStatus.OK;
            case DISABLE -> AamGeneralResultStatus.DISABLED;
            case NOT_FOUND -> AamGeneralResultStatus.ERROR;
            case REBOOT -> AamGeneralResultStatus.REBOOT;
            case UPDATE -> AamGeneralResultStatus.UPDATE;
            case CRASH -> AamGeneralResultStatus.CRASH;
            case NOT_SUPPORTED -> AamGeneralResultStatus.NOT_SUPPORTED;
            default -> AamGeneralResultStatus.UNKNOWN;
        };
    }

    /**
     * Scans the enum constants one by one, comparing codes. An unrecognised code is treated as
     * GENERAL rather than rejected, so its id is then decoded by processGeneral.
     */
    private static AppEResultType getResultType(final Integer resultType) {
        for (final AppEResultType e : AppEResultType.values()) {
            if (e.getCode() == resultType) {
                return e;
            }
        }

        return AppEResultType.GENERAL;
    }
}
