/*
 * Decides whether a dotted firmware version reaches a minimum version by comparing the elements
 * left to right as numbers, with leadingNumber reducing each element to the digits it starts with.
 * Only firmware is checked for null or blank, so minimalVersion must not be null.
 */
package com.dortedex.aam.admin.util;

/**
 * Firmware version checks.
 */
public class FirmwareUtil {

    private FirmwareUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * True when firmware is the same as or newer than minimalVersion. Versions are compared number
     * by number ("11.9.60" is older than "11.10.1"); text after the numbers of an element is
     * ignored and a missing element counts as 0. A null or empty firmware is not compatible.
     */
    public static boolean isFirmwareCompatible(String firmware, String minimalVersion) {
        if (firmware == null || firmware.isBlank()) {
            return false;
        }
        // Surrounding spaces are dropped before splitting on dots, so " 11.10.1 " gives the
        // elements 11, 10 and 1.
        String[] actual = firmware.trim().split("\\.");
        String[] minimal = minimalVersion.trim().split("\\.");
        // The loop runs to the longer of the two arrays, so "11.9" against "11.9.0" compares 0
        // with 0 for the third element and ends true.
        for (int i = 0; i < Math.max(actual.length, minimal.length); i++) {
            int actualPart = i < actual.length ? leadingNumber(actual[i]) : 0;
            int minimalPart = i < minimal.length ? leadingNumber(minimal[i]) : 0;
            if (actualPart != minimalPart) {
                // The first differing element decides: "11.9.60" against "11.10.1" stops at the
                // second element with 9 < 10 and returns false.
                return actualPart > minimalPart;
            }
        }
        return true;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // An element with no leading digit, such as "rc1", counts as 0, and "60beta" gives 60; a
        // digit run beyond the int range makes parseInt throw NumberFormatException.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
