/*
 * Resolves the bearer token for the resource-server filter. It checks the Authorization header
 * first and the access-token cookie second. A header that starts with the bearer prefix always
 * decides the result, even when the cookie is also present.
 */
package com.dortedex.aam.admin.config;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.security.oauth2.server.resource.web.BearerTokenResolver;

/**
 * Finds the access token of a request: in the Authorization header ("Bearer token"), otherwise in
 * the access-token cookie that the token endpoint sets for the web client. A token in the query
 * string is not accepted. Null when the request carries none.
 */
public class CustomBearerTokenResolver implements BearerTokenResolver {

    public static final String ACCESS_TOKEN_COOKIE_NAME = "access-token";
    /**
     * Lower case with a trailing space; it is matched case-insensitively, so both Bearer x and
     * BEARER x match.
     */
    private static final String BEARER_PREFIX = "bearer ";

    @Override
    public String resolve(HttpServletRequest request) {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // regionMatches with ignoreCase compares only the first seven characters; for the header
        // Bearer abc, substring and trim leave abc.
        if (header != null && header.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            String token = header.substring(BEARER_PREFIX.length()).trim();
            // A header holding only the prefix and spaces gives an empty token, which is returned
            // as null; the cookie is not tried in that case.
            return token.isEmpty() ? null : token;
        }
        // getCookies returns null when the request has no cookies, hence this check.
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // The first cookie with this name and a non-blank value is returned; a blank one
                // is skipped, and the search goes on.
                if (ACCESS_TOKEN_COOKIE_NAME.equals(cookie.getName()) && cookie.getValue() != null && !cookie.getValue().isBlank()) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
