/*
 * Maps between HasCode enums and their stored integer codes in both directions, letting null pass
 * through.
 */
package com.dortedex.aam.admin.util;

import cz.nn.common.persistence.enums.HasCode;

/**
 * Conversion between coded enums and the integer codes stored in the database.
 */
public class EnumAUtil {

    private EnumAUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The constant of enumClass with the given code; null for a null or unknown code.
     */
    public static <E extends Enum<E> & HasCode> E getEnum(Class<E> enumClass, Integer code) {
        if (code == null) {
            return null;
        }
        // Linear scan over the constants; with duplicate codes the first declared constant wins.
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.getCode() == code) {
                return constant;
            }
        }
        return null;
    }

    /**
     * The code of the constant; null for null.
     */
    public static Integer getCode(HasCode value) {
        // No lookup, just the code, so any HasCode works, enum or not.
        return value == null ? null : value.getCode();
    }
}
