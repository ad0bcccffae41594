/*
 * Resolves the enum by reflection with Class.forName across a fixed list of packages, then matches
 * the constant by its exact, case-sensitive name and returns its HasCode code. Package order
 * matters, because the first package that holds a coded enum of that name wins.
 */
package cz.nn.common.basic.enums;

import cz.nn.common.persistence.enums.HasCode;
import cz.nn.common.spring.web.error.AxisErrorException;

import java.util.List;

/**
 * Turns an enum constant given by names, as clients send it, into its database code:
 * {@code code("SdpERtpCodec", "OPUS")} is the code of SdpERtpCodec.OPUS. The enum is looked up
 * by its simple name in the packages of the coded enums.
 */
public final class EnumAdapter {

    private static final List<String> ENUM_PACKAGES = List.of("cz.nn.common.enums",
            "cz.nn.netspeaker.common.gen.enums");

    private EnumAdapter() {
    }

    /**
     * @throws IllegalArgumentException when no coded enum has that name
     * @throws AxisErrorException 422 when the enum has no such constant, as for a value a client sent
     */
    public static int code(String enumName, String constantName) {
        // A bad enum name is a programming error and throws IllegalArgumentException, while a bad
        // constant name is client input and is answered with 422.
        Class<?> enumClass = findEnum(enumName);
        for (Object constant : enumClass.getEnumConstants()) {
            // The casts hold because findEnum returns only enums that implement HasCode.
            if (((Enum<?>) constant).name().equals(constantName)) {
                return ((HasCode) constant).getCode();
            }
        }
        throw AxisErrorException.reportInvalidValue(enumName, "No " + enumName + " named " + constantName);
    }

    private static Class<?> findEnum(String enumName) {
        for (String enumPackage : ENUM_PACKAGES) {
            try {
                Class<?> candidate = Class.forName(enumPackage + "." + enumName);
                // A class of that name that is not a coded enum is skipped, and the next package
                // is tried.
                if (candidate.isEnum() && HasCode.class.isAssignableFrom(candidate)) {
                    return candidate;
                }
            } catch (ClassNotFoundException ex) {
                // not in this package, try the next one
            }
        }
        throw new IllegalArgumentException("No coded enum named " + enumName);
    }
}
