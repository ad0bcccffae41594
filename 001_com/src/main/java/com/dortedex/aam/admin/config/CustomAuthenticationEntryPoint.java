/*
 * Handles failed bearer-token authentication by answering 401 with an RFC 6750 invalid_token
 * challenge. Unless the presented token has a stored CSRF token, it then counts a failed attempt
 * for the client IP and bans that IP once the login attempt service reports it as blocked.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.config.oauth2.CsrfTokenStore;
import com.dortedex.aam.admin.util.LoginAttemptService;
import com.dortedex.aam.admin.util.ipfilter.IpFilterUtil;

import cz.nn.admin.service.ipfilters.NetIpFilterService;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class CustomAuthenticationEntryPoint implements AuthenticationEntryPoint {
    private final LoginAttemptService loginAttemptService;
    private final NetIpFilterService netIpFilterService;
    private final CsrfTokenStore csrfTokenStore;

    private static final String AUTH_HEADER = "authorization";

    public CustomAuthenticationEntryPoint(LoginAttemptService loginAttemptService, NetIpFilterService netIpFilterService, CsrfTokenStore csrfTokenStore) {
        this.loginAttemptService = loginAttemptService;
        this.netIpFilterService = netIpFilterService;
        this.csrfTokenStore = csrfTokenStore;
    }

    @Override
    public void commence(HttpServletRequest request,
                         HttpServletResponse response,
                         AuthenticationException authException) {
        // Status and challenge header are set before any lookup, so the client receives the 401
        // even when the method returns early.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\", error_description=\"Provided token isn't active\", error_uri=\"https://tools.ietf.org/html/rfc6750#section-3.1\"");

        String accessToken = "";

        // The token comes from the authorization header when present, else from the access-token
        // cookie. For example, "Bearer abc" splits into "" and "abc", so index 1 yields "abc",
        // while a header without that prefix is used whole.
        if (request.getHeader(AUTH_HEADER) != null) {
            if (request.getHeader(AUTH_HEADER).startsWith("Bearer ")) {
                accessToken = request.getHeader(AUTH_HEADER).split("Bearer ")[1];
            } else {
                accessToken = request.getHeader(AUTH_HEADER);
            }
        } else {
            // getCookies returns null when the request has no cookies, hence the guard;
            // accessToken then stays empty.
            if (request.getCookies() != null) {
                for (Cookie cookie : request.getCookies()) {
                    if (cookie.getName().equals("access-token")) {
                        accessToken = cookie.getValue();
                        break;
                    }
                }
            }
        }

        // tokens with a stored CSRF token are not counted as failed attempts
        if (this.csrfTokenStore.retrieveToken(accessToken) != null) {
            return;
        }

        // Counting happens before the blocked check, so the attempt that crosses the limit is the
        // one that triggers the ban.
        this.loginAttemptService.incrementFailAttempt(request.getRemoteAddr());
        if (Boolean.TRUE.equals(this.loginAttemptService.isBlocked(request.getRemoteAddr()))) {
            IpFilterUtil.banIp(request.getRemoteAddr(), this.netIpFilterService);
        }
    }
}
