/*
 * Parses and prints comma-separated IPv4 ranges by turning each address into an unsigned 32-bit
 * number held in a long. This makes a range's size last minus first plus one, and its last address
 * base plus size minus one. toLong checks each address against the IPV4 pattern before converting
 * it, and toAddress converts a number back into dotted form.
 */
package com.dortedex.aam.admin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Converts IPv4 ranges to and from their text form: ranges separated by commas, each either one
 * address ("239.0.0.1") or first and last address joined by a dash ("239.0.0.0-239.0.0.255").
 */
public class IPRangeUtil {

    private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");

    private IPRangeUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Parses the text form. Blank text gives no range. A malformed address or a last address
     * below the first throws IllegalArgumentException.
     */
    public static List<IPRange> ipRanges(String text) {
        List<IPRange> ranges = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return ranges;
        }
        for (String part : text.split(",")) {
            String[] ends = part.trim().split("-", -1);
            if (ends.length > 2) {
                throw new IllegalArgumentException("Invalid IP range " + part.trim());
            }
            long first = toLong(ends[0].trim());
            long last = ends.length == 2 ? toLong(ends[1].trim()) : first;
            if (last < first) {
                throw new IllegalArgumentException("Invalid IP range " + part.trim() + ": last address is below the first");
            }
            ranges.add(new IPRange(toAddress(first), (int) (last - first + 1)));
        }
        return ranges;
    }

    /**
     * The text form of the ranges; a range of one address is written without a dash.
     */
    public static String ipRangesToString(List<IPRange> ranges) {
        List<String> parts = new ArrayList<>();
        for (IPRange range : ranges) {
            long first = toLong(range.getBase());
            long last = first + Math.max(range.getSize(), 1) - 1;
            parts.add(last == first ? toAddress(first) : toAddress(first) + "-" + toAddress(last));
        }
        return String.join(",", parts);
    }

    private static long toLong(String address) {
        if (address == null || !IPV4.matcher(address).matches()) {
            throw new IllegalArgumentException("Invalid IPv4 address " + address);
        }
        long value = 0;
        for (String octet : address.split("\\.")) {
            value = (value << 8) | Integer.parseInt(octet);
        }
        return value;
    }

    private static String toAddress(long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("IPv4 address out of range");
        }
        // Reverses toLong by taking the four bytes from the highest to the lowest.
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
