/*
 * Finds the client address of a servlet request, using the first entry of the X-Forwarded-For
 * header before the connection's remote address.
 */
package com.dortedex.aam.admin.util;

import jakarta.servlet.http.HttpServletRequest;

/**
 * HTTP request helpers.
 */
public class RequestUtils {

    private static final String FORWARDED_FOR = "X-Forwarded-For";

    private RequestUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The address of the client: the first address of an X-Forwarded-For header set by a proxy,
     * otherwise the remote address of the connection.
     */
    public static String getClientIpAddress(HttpServletRequest request) {
        String forwardedFor = request.getHeader(FORWARDED_FOR);
        if (forwardedFor != null && !forwardedFor.isBlank()) {
            // Example: "x, y" yields "x" with its spaces trimmed. A missing or blank header falls
            // back to getRemoteAddr.
            return forwardedFor.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
